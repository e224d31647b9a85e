/*
 * Wraps a workspace query for every entity of one class as a Callable, so the fetch can run on an
 * executor and its result be read from the returned future.
 */
package epos.workspace;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class FetchAllTask<T extends BaseEntity> implements Callable<List<T>> {

    private final Logger log = Logger.getLogger(FetchAllTask.class);
    private final Class<T> clazz;
    private final Workspace workspace;

    public FetchAllTask(Class<T> clazz, Workspace workspace) {
        this.clazz = clazz;
        this.workspace = workspace;
    }

    @Override
    public List<T> call() throws Exception {
        return this.workspace.getAll(clazz);
    }
}
