package com.soltavex.tungsten.common.patterns.order;

import com.soltavex.tungsten.common.cluster.resource.DataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads a master's current replication position. The event id is the binary log file name and
 * the position in it, zero-padded to 16 digits, e.g. binlog.000003:0000000000001234, so that text
 * order is log order. Replicas report their applied position in the same form (Relay_Master_Log_File
 * and Exec_Master_Log_Pos of SHOW SLAVE STATUS). The epoch is that of the master's last known high
 * water, or 0 when it has none.
 */
public class HighWaterResourceFactory
{
    /**
     * Returns the master's current position, read over the given open connection to it.
     * 
     * @throws SQLException if the position cannot be read, e.g. the binary log is off
     */
    public static HighWaterResource getHighWater(DataSource master,
            Connection conn) throws SQLException
    {
        HighWaterResource known = master.getHighWater();
        // Keeps the epoch already known for this master; a master with none gets 0, not -1, so the
        // result counts as initialized.
        long epoch = known.isInitialized() ? known.getEpoch() : 0;
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SHOW MASTER STATUS"))
        {
            // No row means the binary log is off.
            if (!rs.next())
                throw new SQLException("No binary log position on master "
                        + master.getName() + "; is the binary log on?");
            // %016d pads the position, e.g. 1234 becomes 0000000000001234, so positions compare
            // correctly as text.
            return new HighWaterResource(epoch, String.format("%s:%016d",
                    rs.getString("File"), rs.getLong("Position")));
        }
    }
}
