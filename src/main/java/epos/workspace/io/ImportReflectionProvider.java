/*
 * Sets fields for XStream while data is read back in. Only a JPA @Entity class that does not
 * extend BaseEntity is affected. If the target field carries both @Id and @GeneratedValue and has
 * a primitive type, its incoming value becomes -1. Every other value passes to the normal write
 * unchanged.
 */
package epos.workspace.io;

import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import epos.workspace.BaseEntity;

import java.lang.reflect.Field;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

public class ImportReflectionProvider extends PureJavaReflectionProvider{
	
	@Override
	public void writeField(Object o, String field, Object value, Class clazz) {
		if(o.getClass().isAnnotationPresent(Entity.class)){
			if (!BaseEntity.class.isAssignableFrom(o.getClass())) {
				Field f = this.detecteField(o.getClass(),field);
				if(f!=null){
					if(f.getAnnotation(Id.class) != null){
						if(f.getAnnotation(GeneratedValue.class) != null){
							value = resetID(f,value);
						}
					}
				}	
			}
		}
		super.writeField(o, field, value, clazz);
	}

	/**
	 * The value -1 is boxed as an Integer, whatever the field's primitive type is.
	 */
	private Object resetID(Field f, Object value) {
		if(f.getType().isPrimitive()){
			return -1;
		}
		else{
			return value;
		}
	}

	/**
	 * getDeclaredField sees only the class's own fields, so the search climbs the superclass
	 * chain. It returns null once it passes the top class.
	 */
	private Field detecteField(Class<? extends Object> c, String field) {
		try{
			return c.getDeclaredField(field);
		}
		catch(Exception e){
			if(c.getSuperclass() != null){
				return this.detecteField(c.getSuperclass(), field);
			}
			else{
				return null;
			}
		}
	}

}
