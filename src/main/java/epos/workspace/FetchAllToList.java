/*
 * Fills a caller-supplied list with every entity of one class from the workspace, either as a
 * Callable whose result is that same list or synchronously through fetchAll.
 */
package epos.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FetchAllToList<T extends BaseEntity> implements Callable<List<T>> {

    private List<T> list;
    private final Class<T> clazz;
    private final Workspace workspace;

    public FetchAllToList(List<T> list, Class<T> clazz, Workspace workspace) {
        // A null list is replaced here, so call never returns null.
        this.list = list != null ? list : new ArrayList<T>();
        this.clazz = clazz;
        this.workspace = workspace;

    }

    @Override
    public List<T> call() throws Exception {
        this.workspace.getAll(clazz, this.list);
        return this.list;
    }

    public void fetchAll() {
        try {
            this.workspace.getAll(clazz, this.list);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
