package epos.workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

/**
 * Tells storage listeners which entities are persisted, updated or deleted.
 */
public class StorageServiceEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** The kind of storage operation */
	public enum Type {
		Persist, Update, Delete
	}

	private final List<BaseEntity> entities;

	private final Type type;

	/**
	 * Creates an event of the given workspace.
	 */
	public StorageServiceEvent(Object source, Collection<? extends BaseEntity> entities, Type type) {
		super(source);
		this.entities = new ArrayList<BaseEntity>(entities);
		this.type = type;
	}

	/**
	 * Returns the entities concerned.
	 */
	public List<BaseEntity> getEntities() {
		return entities;
	}

	/**
	 * Returns the kind of operation.
	 */
	public Type getType() {
		return type;
	}
}
