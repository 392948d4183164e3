// Stand-in for the embedded database's entity wrapper base class (not available from a registry).
// Java, so that callers can use both x.entity and x.getEntity().
package kotlinx.dnq;

import jetbrains.exodus.entitystore.Entity;

/** Wraps one store entity; wrappers of the same entity are equal. */
public abstract class XdEntity {
    private final Entity entity;

    public XdEntity(Entity entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity is null");
        }
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public void delete() {
        entity.delete();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof XdEntity && entity.getId().equals(((XdEntity) other).entity.getId());
    }

    @Override
    public int hashCode() {
        return entity.getId().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + entity.getId() + "]";
    }
}
