/*
 * Stand-in for the host application's appcore.io.FileWriter, which no registry serves:
 * only the member that the back end implements.
 */
package appcore.io;

import java.io.File;

/**
 * Writes an input of type T to a file.
 */
public interface FileWriter<T> {

	/**
	 * Writes the input to the given file.
	 */
	public void write(T input, File file) throws Exception;
}
