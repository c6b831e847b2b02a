// Host stand-in: the host's ActiveObjects, handing on to net.java.ao.EntityManager on in-memory HSQLDB.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

public class HostActiveObjects implements ActiveObjects {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    // AO logs every DDL statement at INFO through java.util.logging.
    private static final java.util.logging.Logger AO_LOG = java.util.logging.Logger.getLogger("net.java.ao");

    static {
        AO_LOG.setLevel(java.util.logging.Level.WARNING);
    }

    private final EntityManager manager;

    /** A new, empty database holding a table for each of the entities. */
    @SafeVarargs
    public HostActiveObjects(Class<? extends RawEntity<?>>... entities) {
        // Each instance opens its own in-memory database, so all data is lost when the program
        // exits, where the host keeps entities in its own database.
        manager = new EntityManager(new HSQLDatabaseProvider(
                "jdbc:hsqldb:mem:ao" + DATABASES.incrementAndGet(), "sa", ""));
        manager.setFieldNameConverter(new UnderscoreFieldNameConverter(true));
        // Table names carry no plug-in prefix, unlike the host's ActiveObjects, which prefixes
        // each plug-in's tables with AO_ and a hash.
        manager.setTableNameConverter(new UnderscoreTableNameConverter(true));
        try {
            manager.migrate(entities);
            defaultPrimitiveColumns(List.of(entities));
        } catch (SQLException e) {
            throw new IllegalStateException("Could not create the ActiveObjects tables", e);
        }
    }

    /**
     * AO 0.8.2 unboxes a NULL column of a primitive getter and throws NullPointerException, so
     * such columns default to 0 / false, as the host's own ActiveObjects reads them.
     */
    private void defaultPrimitiveColumns(List<Class<? extends RawEntity<?>>> entities) throws SQLException {
        TableNameConverter tables = manager.getTableNameConverter();
        FieldNameConverter fields = manager.getFieldNameConverter();
        try (Connection connection = manager.getProvider().getConnection(); Statement statement = connection.createStatement()) {
            for (Class<? extends RawEntity<?>> entity : entities) {
                for (Method method : entity.getMethods()) {
                    Class<?> type = method.getReturnType();
                    if (method.getParameterCount() == 0 && type.isPrimitive() && type != void.class
                            && method.getDeclaringClass() != RawEntity.class && !method.isAnnotationPresent(PrimaryKey.class)) {
                        String defaultValue = type == boolean.class ? "FALSE" : "0";
                        statement.execute("ALTER TABLE " + tables.getName(entity) + " ALTER COLUMN "
                                + fields.getName(method) + " SET DEFAULT " + defaultValue);
                    }
                }
            }
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        try {
            return manager.create(type, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return manager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        try {
            manager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
