/*
 * Holds one server-side prepared statement together with the per-parameter state gathered before
 * an execute: a null bitmap, type codes, unsigned flags, and long data accumulated across several
 * chunks. The per-parameter arrays are sized from the parameter count and indexed from 0.
 * clearParameters resets the arrays, the bitmap and the recorded error between executions.
 */
package org.soltavex.myosotis.protocol.mysql;

import com.soltavex.tungsten.common.mysql.MySQLPacket;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * PreparedStatementWithParameterInfo.java Basic data structure for prepared
 * statements
 */
class PreparedStatementWithParameterInfo {
    PreparedStatement preparedStatement;

    int numberOfParameters;

    byte[] nullBitMap = null;

    /**
     * bitMask[i] selects bit i of a bitmap byte, counting from the least significant bit.
     */
    private static final byte[] bitMask = {(byte) 1, (byte) 2, (byte) 4,
            (byte) 8, (byte) 16, (byte) 32, (byte) 64, (byte) 128};

    boolean[] unsigneds = null;

    byte[] types = null;

    /**
     * Holds one entry per parameter, which stays null until setLongData first stores data for it.
     */
    byte[][] longData = null;
    
    /**
     * -1 means no error recorded, and hadError tests against that value.
     */
    int lastError = -1;

    /**
     * Creates a new <code>PreparedStatementWithParameterInfo</code> object
     * 
     * @param ps
     * @param numberOfParameters
     */
    public PreparedStatementWithParameterInfo(PreparedStatement ps,
            int numberOfParameters)
    {
        this.preparedStatement = ps;
        this.numberOfParameters = numberOfParameters;
        resetArrays(numberOfParameters);
    }

    private void resetArrays(int nParams)
    {
        this.unsigneds = new boolean[nParams];
        this.types = new byte[nParams];
        this.longData = new byte[nParams][];
    }

    public int getNumberOfParameters()
    {
        return this.numberOfParameters;
    }

    public void setNulls(byte[] bitmap)
    {
        this.nullBitMap = bitmap;
    }

    public void setUnsigned(int paramIndex, boolean value)
    {
        this.unsigneds[paramIndex] = value;
    }

    public void setType(int paramIndex, byte value)
    {
        this.types[paramIndex] = value;
    }

    public void setError(int error)
    {
        this.lastError = error;
    }

    /**
     * Appends the remaining bytes of buffer to the long data collected for the
     * given parameter.
     * 
     * @see #getLongData
     * @param parameterIndex int
     * @param buffer Buffer
     */
    public void setLongData(int parameterIndex, MySQLPacket buffer)
    {
		int length = buffer.getRemainingBytes();
	
		// Each call takes everything left in the packet as one chunk. A later chunk is appended by
		// allocating a new array and copying both parts, so 3 stored bytes plus a 5-byte chunk
		// give an 8-byte array.
		if (!hasLongData(parameterIndex))
		    {
		    this.longData[parameterIndex] = buffer.getBytes(length);
		}
		else
		    {
			byte[] old = this.longData[parameterIndex];
			byte[] append = buffer.getBytes(length);
	
			this.longData[parameterIndex] = new byte[old.length + append.length];
			System.arraycopy(old, 0, this.longData[parameterIndex], 0, old.length);
			System.arraycopy(append, 0, this.longData[parameterIndex], old.length,
				append.length);
		}
    }

    /**
     * Clears all collected parameter information for next execution; in
     * addition, clears warnings in encapsulated PreparedStatement.
     * 
     * @throws SQLException
     */
    public void clearParameters() throws SQLException
    {
        // All three clears are attempted even if an earlier one throws. Only the last exception is
        // rethrown, and only after the local state has been reset.
        SQLException lastException = null;
        try
        {
            this.preparedStatement.clearParameters();
        }
        catch (SQLException e)
        {
            lastException = e;
        }
        try
        {
            this.preparedStatement.clearBatch();
        }
        catch (SQLException e)
        {
            lastException = e;
        }
        try
        {
            this.preparedStatement.clearWarnings();
        }
        catch (SQLException e)
        {
            lastException = e;
        }
        
        this.nullBitMap = null;
        // The fresh arrays drop all unsigned flags, types and long data, while the parameter count
        // is kept.
        resetArrays(this.numberOfParameters);
        this.lastError = -1;
        
        if (lastException != null)
            throw lastException;
    }

    public boolean isNull(int paramIndex)
    {
        // Reads bit paramIndex of the bitmap, least significant bit first in each byte, so
        // parameter 10 reads byte 1 with mask 4. setNulls must first have supplied a bitmap that
        // covers the index.
        return (this.nullBitMap[paramIndex / 8] & bitMask[paramIndex % 8]) != 0;
    }

    public boolean isUnsigned(int paramIndex)
    {
        return this.unsigneds[paramIndex];
    }

    public int getType(int paramIndex)
    {
        // The stored byte is sign-extended, so type codes from 128 up come back negative; 253, for
        // example, returns -3.
        return this.types[paramIndex];
    }

    public boolean hasLongData(int paramIndex)
    {
        return this.longData[paramIndex] != null;
    }

    public byte[] getLongData(int paramIndex)
    {
        return this.longData[paramIndex];
    }

    public PreparedStatement getPreparedStatement()
    {
        return this.preparedStatement;
    }

    public boolean hadError()
    {
        return this.lastError != -1;
    }

    public int getError()
    {
        return this.lastError;
    }
}
