package epos.workspace;

import javax.persistence.Entity;
import javax.persistence.EntityManager;

import org.java.plugin.extension.annotations.Extension;

/**
 * An entity of a host's plugin, not a file; its removal fails when it is named "fails".
 */
@Entity
@Extension("EposCore@Entity")
public class Part extends BaseEntity {
	private static final long serialVersionUID = 1L;

	public Part() {
	}

	Part(String name) {
		setName(name);
	}

	@Override
	protected void preRemove(EntityManager manager) throws StorageServiceException {
		if ("fails".equals(getName()))
			throw new StorageServiceException("refused");
	}
}
