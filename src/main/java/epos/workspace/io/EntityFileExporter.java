/*
 * Writes a list of entities to a file as XML through XStream. Each entity is written as its own
 * XML document, one after another, into the same buffered file stream. Before XStream reads an
 * object's fields, every public getter without parameters is called on it. EclipseLink
 * IndirectList values are written with the ordinary collection converter. Nothing happens, and no
 * file is created, when the file or the list is null.
 */
package epos.workspace.io;

import appcore.io.FileWriter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;

import epos.workspace.BaseEntity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.persistence.indirection.IndirectList;

public class EntityFileExporter implements FileWriter<List<BaseEntity>> {

	// logger
	private Logger log = Logger.getLogger(EntityFileExporter.class);

	public void write(List<BaseEntity> input, File file) throws Exception {
		if (file == null)
			return;
		if (input == null)
			return;
		// The custom provider applies to every object XStream visits, nested ones included, not
		// just the top-level entities.
		XStream stream = new XStream(new PureJavaReflectionProvider(){

			@SuppressWarnings("unchecked")
			@Override
			public void visitSerializableFields(Object object, ReflectionProvider.Visitor visitor) {
				// touch every parameterless getter before the fields are visited
				Class clazz = object.getClass();
				Method[] methods = clazz.getMethods();
				// getMethods covers only public methods, including inherited ones, so getClass is
				// also called here.
				for(Method m : methods){
					if(m.getName().startsWith("get")){
						if(m.getParameterTypes().length==0){
							try{
							m.invoke(object);
							}catch(Exception e){
								// failing getters are ignored
							}
						}
					}
				}
				super.visitSerializableFields(object, visitor);
			}
			
		});
		// EclipseLink's lazy lists are written like any other list
		stream.registerConverter(new CollectionConverter(stream.getMapper(), IndirectList.class));
		// With List as the default type, a List field holding an IndirectList is written without a
		// class attribute.
		stream.addDefaultImplementation(IndirectList.class, List.class);
		// The file is opened only after the null checks, and any earlier contents are replaced.
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		// iteriere über alle einträge
		Iterator i = input.iterator();
		try {
			while (i.hasNext()) {
				BaseEntity n = (BaseEntity) i.next();
				// The output has no shared root element, so a reader must parse the entities as
				// separate documents.
				stream.toXML(n, os);
			}
		} finally {
			os.close();
		}
	}
}
