package epos.workspace;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;

/**
 * A reference to any entity, in particular a database entity outside the
 * workspace file system.
 * <p>
 * This can for example be used to open the same entity multiple times in
 * several EntityReference files.
 * 
 * @see BaseEntity
 * @see WorkspaceFile
 */
@Entity
@Extension(value = "EposCore@File", parameter = @Parameter(id = "name", value = "File"))
public class EntityReference extends WorkspaceFile implements Cloneable, PersistenceWeaved,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

    /** Serial Version UID */
    private static final long serialVersionUID = -8564364859352217648L;

    /**
     * Lazy relation. After each _persistence_getreference call this field holds the value holder's
     * value, so read it through getReference rather than directly.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private BaseEntity reference;

    /** Lazy value holder backing {@link #reference}. */
    @Transient
    protected transient WeavedAttributeValueHolderInterface _persistence_reference_vh;

    public EntityReference() {
        super();
    }

    /**
     * Creates a new {@link EntityReference} object for the given object. The
     * name of this file is taken from the referenced entity.
     * 
     * @param ref the referenced entity.
     * @see BaseEntity#getName()
     */
    public EntityReference(BaseEntity ref) {
        this();
        setReference(ref);
    }

    /**
     * Copy constructor.
     * 
     * @param ref the reference to copy.
     */
    public EntityReference(EntityReference ref) {
        this();
        setParent(ref.getParent());
        setReference(ref.getReference());
        // The name is set after setReference because setReference overwrites it with the
        // referenced entity's name. This order keeps the copied file's own name.
        setName(ref.getName());
    }

    /**
     * Sets the reference and takes over its name.
     * 
     * @param ref the reference.
     */
    public void setReference(BaseEntity ref) {
        BaseEntity old = this.getReference();
        _persistence_set_reference(ref);
        // The old value is read before the set so listeners receive both the previous and the new
        // reference.
        firePropertyChange("reference", old, ref);
        // A null reference keeps the name. By the time getName runs, the reference has already
        // been stored and the change event fired.
        if (ref != null)
            setName(ref.getName());
    }

    /**
     * Returns the reference in this workspace file.
     */
    public BaseEntity getReference() {
        return _persistence_get_reference();
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        // This is shallow: the clone shares the parent and the referenced entity with this file,
        // but keeps its own name.
        return new EntityReference(this);
    }

    @Override
    public Object _persistence_post_clone() {
        // the clone gets its own value holder and no session state
        if (_persistence_reference_vh != null) {
            // The holder is cloned so that loading or setting the reference on one copy leaves the
            // other copy unchanged.
            _persistence_reference_vh = (WeavedAttributeValueHolderInterface) _persistence_reference_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        _persistence_id = null;
        _persistence_cacheKey = null;
        return this;
    }

    protected void _persistence_initialize_reference_vh() {
        if (_persistence_reference_vh == null) {
            // The holder is seeded from the current field value. The newly-weaved flag makes the
            // next _persistence_get_reference_vh call sync it.
            _persistence_reference_vh = new ValueHolder(reference);
            _persistence_reference_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_reference_vh() {
        _persistence_initialize_reference_vh();
        // keep the value holder in sync with the property
        if (_persistence_reference_vh.isCoordinatedWithProperty()
                || _persistence_reference_vh.isNewlyWeavedValueHolder()) {
            BaseEntity entity = _persistence_get_reference();
            if (entity != _persistence_reference_vh.getValue()) {
                _persistence_set_reference(entity);
            }
        }
        return _persistence_reference_vh;
    }

    public void _persistence_set_reference_vh(WeavedAttributeValueHolderInterface holder) {
        _persistence_reference_vh = holder;
        // Only an instantiated holder is copied into the field. An uninstantiated one stays lazy
        // until the first read.
        if (holder.isInstantiated()) {
            BaseEntity entity = _persistence_get_reference();
            Object value = holder.getValue();
            if (entity != value) {
                _persistence_set_reference((BaseEntity) value);
            }
        }
    }

    public BaseEntity _persistence_get_reference() {
        _persistence_checkFetched("reference");
        _persistence_initialize_reference_vh();
        reference = (BaseEntity) _persistence_reference_vh.getValue();
        return reference;
    }

    public void _persistence_set_reference(BaseEntity reference) {
        // Reading first runs the fetch check and loads the current value, so the change event
        // reports the real old reference.
        _persistence_get_reference();
        _persistence_propertyChange("reference", this.reference, reference);
        this.reference = reference;
        _persistence_reference_vh.setValue(reference);
    }
}
