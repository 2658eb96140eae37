package com.ralnoro.svcs.data.dao.jdbc;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.object.SqlUpdate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * An insert statement that hands back the key the database generated for the new row.
 */
public class SqlInsert extends SqlUpdate
{
    private final String keyColumn;

    /**
     * @param keyColumn the generated key column, found whatever case the driver gives its name
     * @param returnGeneratedKeys whether the generated key is read back
     * @param types the SQL types of the parameters, in order
     */
    public SqlInsert(DataSource dataSource, String sql, String keyColumn, boolean returnGeneratedKeys, int[] types)
    {
        super(dataSource, sql, types);
        this.keyColumn = keyColumn;
        // Settings must be made before compile(), because Spring rejects changes to a compiled
        // operation. The order of these calls matters.
        setReturnGeneratedKeys(returnGeneratedKeys);
        compile();
    }

    /**
     * Runs the insert.
     *
     * @return the generated key as text, or null when keys are not returned
     */
    public String insert(Object[] params)
    {
        if (!isReturnGeneratedKeys())
        {
            update(params);
            return null;
        }
        KeyHolder keyHolder = new GeneratedKeyHolder();
        update(params, keyHolder);
        // Some drivers give back every column of the new row, others the key alone under their own name.
        List<Map<String, Object>> keys = keyHolder.getKeyList();
        // Exactly one key row is expected. Zero or several rows fall through to the exception
        // below.
        if (keys.size() == 1)
        {
            Map<String, Object> row = keys.get(0);
            // A one-column row is taken whatever its column name. keyColumn is matched only when
            // the driver returns more columns.
            if (row.size() == 1)
                return String.valueOf(row.values().iterator().next());
            for (Map.Entry<String, Object> column : row.entrySet())
            {
                if (column.getKey().equalsIgnoreCase(keyColumn))
                    return String.valueOf(column.getValue());
            }
        }
        throw new DataRetrievalFailureException("No generated " + keyColumn + " in " + keys);
    }
}
