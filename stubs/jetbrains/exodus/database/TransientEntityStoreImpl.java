// Stand-in for the embedded database's transient store (not available from a registry): sessions
// over a PersistentEntityStoreImpl, with change events sent to the events multiplexer.
package jetbrains.exodus.database;

import jetbrains.exodus.entitystore.EntityStore;
import jetbrains.exodus.entitystore.EventsMultiplexer;
import jetbrains.exodus.query.metadata.ModelMetaData;

public class TransientEntityStoreImpl implements TransientEntityStore {
    private volatile EntityStore persistentStore;
    private volatile ModelMetaData modelMetaData;
    private volatile EventsMultiplexer eventsMultiplexer;
    private volatile boolean closed;

    @Override
    public EntityStore getPersistentStore() {
        return persistentStore;
    }

    public void setPersistentStore(EntityStore persistentStore) {
        this.persistentStore = persistentStore;
    }

    public ModelMetaData getModelMetaData() {
        return modelMetaData;
    }

    public void setModelMetaData(ModelMetaData modelMetaData) {
        this.modelMetaData = modelMetaData;
    }

    public EventsMultiplexer getEventsMultiplexer() {
        return eventsMultiplexer;
    }

    public void setEventsMultiplexer(EventsMultiplexer eventsMultiplexer) {
        this.eventsMultiplexer = eventsMultiplexer;
    }

    @Override
    public TransientStoreSession getThreadSession() {
        return TransientSessionImpl.threadSession(this);
    }

    @Override
    public TransientStoreSession beginSession() {
        if (closed) {
            throw new IllegalStateException("Transient entity store is closed");
        }
        return new TransientSessionImpl(this);
    }

    @Override
    public void deleteEntityTypeRefactoring(String entityTypeName) {
        TransientSessionImpl.deleteEntityType(this, entityTypeName);
    }

    /** No new sessions after this; the persistent store is closed by its owner. */
    public void close() {
        closed = true;
    }
}
