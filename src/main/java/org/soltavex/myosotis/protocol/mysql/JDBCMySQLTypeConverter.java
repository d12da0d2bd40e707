/*
 * Translates column metadata between java.sql.Types codes and the MySQL wire protocol's field type
 * codes, character set numbers and column flags. All methods are static and stateless and read
 * only the private constants at the end of the class, so the class is never instantiated.
 * getMySQLType and getJDBCType map in opposite directions but are not inverses. Several JDBC types
 * collapse onto one MySQL code and several MySQL codes collapse onto one JDBC type. Each method
 * falls back to a string type on an unlisted code.
 */
package org.soltavex.myosotis.protocol.mysql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class JDBCMySQLTypeConverter {
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private JDBCMySQLTypeConverter() {}

    /**
     * Converts the given java.sql.Types value to the corresponding MySQL field
     * type.
     * 
     * @param jdbcType one of java.sql.Types
     * @return the MySQL field type, MYSQL_TYPE_STRING if unknown
     */
    public static byte getMySQLType(int jdbcType) {
        // Types that are not listed, such as NUMERIC, VARBINARY, BOOLEAN or CLOB, reach the
        // default and are announced as fixed-length strings.
        switch (jdbcType) {
            case java.sql.Types.BIT:
                return MYSQL_TYPE_BIT;
            case java.sql.Types.TINYINT:
                return MYSQL_TYPE_TINY;
            case java.sql.Types.BIGINT:
                return MYSQL_TYPE_LONGLONG;
            case java.sql.Types.LONGVARBINARY:
                return MYSQL_TYPE_BLOB;
            // LONGVARCHAR is sent with the same BLOB field type as LONGVARBINARY.
            // JDBCTypeToCharset then tells them apart, because it gives the binary character set
            // only to LONGVARBINARY.
            case java.sql.Types.LONGVARCHAR:
                return MYSQL_TYPE_BLOB;
            case java.sql.Types.NULL:
                return MYSQL_TYPE_NULL;
            case java.sql.Types.CHAR:
                return MYSQL_TYPE_STRING;
            case java.sql.Types.DECIMAL:
                return MYSQL_TYPE_NEWDECIMAL;
            case java.sql.Types.INTEGER:
                return MYSQL_TYPE_LONG;
            case java.sql.Types.SMALLINT:
                return MYSQL_TYPE_SHORT;
            // FLOAT and REAL both become the single-precision MySQL FLOAT, while DOUBLE keeps its
            // own code.
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return MYSQL_TYPE_FLOAT;
            case java.sql.Types.DOUBLE:
                return MYSQL_TYPE_DOUBLE;
            // VARCHAR maps to the variable-length string code, while CHAR and the default map to
            // the fixed-length one.
            case java.sql.Types.VARCHAR:
                return MYSQL_TYPE_VAR_STRING;
            case java.sql.Types.DATE:
                return MYSQL_TYPE_DATE;
            case java.sql.Types.TIME:
                return MYSQL_TYPE_TIME;
            case java.sql.Types.TIMESTAMP:
                return MYSQL_TYPE_TIMESTAMP;
            default:
                return MYSQL_TYPE_STRING;
        }
    }

    /**
     * Returns a type name for a java.sql.Types value, grouping cases as getMySQLType does. FLOAT
     * and REAL both give "FLOAT", and any unlisted code falls out of the switch to "STRING",
     * matching the MYSQL_TYPE_STRING default there.
     */
    public static String MySQLTypeToString(int jdbcType) {
        switch (jdbcType) {
            case java.sql.Types.DECIMAL:
                return "DECIMAL";
            case java.sql.Types.BIT:
                return "BIT";
            case java.sql.Types.TINYINT:
                return "TINYINT";
            case java.sql.Types.SMALLINT:
                return "SMALLINT";
            case java.sql.Types.INTEGER:
                return "INTEGER";
            case java.sql.Types.BIGINT:
                return "BIGINT";
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return "FLOAT";
            case java.sql.Types.DOUBLE:
                return "DOUBLE";
            case java.sql.Types.CHAR:
                return "CHAR";
            case java.sql.Types.VARCHAR:
                return "VARCHAR";
            case java.sql.Types.LONGVARCHAR:
                return "LONGVARCHAR";
            case java.sql.Types.DATE:
                return "DATE";
            case java.sql.Types.TIME:
                return "TIME";
            case java.sql.Types.TIMESTAMP:
                return "TIMESTAMP";
            case java.sql.Types.NULL:
                return "NULL";
            case java.sql.Types.LONGVARBINARY:
                return "LONGVARBINARY";
        }
        return "STRING";
    }

    /**
     * Convert given mysqlType from mysqlTypes to corresponding java.sql.Types
     * value. This method is very incomplete and only implements stuff thats
     * used so far.
     * 
     * @param mysqlType one of mysqlTypes values
     */
    public static int getJDBCType(int mysqlType) {
        int jdbcType;

        // mysqlType must carry the signed value of the protocol byte. The constants from 246 up
        // are negative after their byte cast, so NEWDECIMAL matches -10 here.
        switch (mysqlType) {
            case MYSQL_TYPE_LONG :
            case MYSQL_TYPE_INT24 :
                jdbcType = java.sql.Types.INTEGER;
                break;

            // ENUM and SET join STRING and are reported as fixed-length CHAR.
            case MYSQL_TYPE_STRING :
            case MYSQL_TYPE_ENUM :
            case MYSQL_TYPE_SET :
                jdbcType = java.sql.Types.CHAR;
                break;

            case MYSQL_TYPE_LONG_BLOB :
            case MYSQL_TYPE_BLOB :
            case MYSQL_TYPE_MEDIUM_BLOB :
                jdbcType = java.sql.Types.LONGVARBINARY;
                break;

            // Only TINY_BLOB maps to VARBINARY; the medium, long and plain blob codes map to
            // LONGVARBINARY.
            case MYSQL_TYPE_TINY_BLOB :
                jdbcType = java.sql.Types.VARBINARY;
                break;

            case MYSQL_TYPE_GEOMETRY :
                jdbcType = java.sql.Types.BINARY;
                break;

            case MYSQL_TYPE_TIMESTAMP :
                jdbcType = java.sql.Types.TIMESTAMP;
                break;

            case MYSQL_TYPE_TINY :
                jdbcType = java.sql.Types.TINYINT;
                break;

            case MYSQL_TYPE_SHORT :
                jdbcType = java.sql.Types.SMALLINT;
                break;

            case MYSQL_TYPE_TIME :
                jdbcType = java.sql.Types.TIME;
                break;

            // DATETIME and TIMESTAMP both become java.sql.Types.TIMESTAMP, so the result cannot
            // tell them apart.
            case MYSQL_TYPE_DATETIME :
                jdbcType = java.sql.Types.TIMESTAMP;
                break;

            // YEAR and NEWDATE are reported as DATE along with DATE itself.
            case MYSQL_TYPE_DATE :
            case MYSQL_TYPE_YEAR :
            case MYSQL_TYPE_NEWDATE :
                jdbcType = java.sql.Types.DATE;
                break;

            // The MySQL single-precision FLOAT maps to REAL, while getMySQLType maps both FLOAT
            // and REAL back to it.
            case MYSQL_TYPE_FLOAT :
                jdbcType = java.sql.Types.REAL;
                break;

            // The old DECIMAL code and NEWDECIMAL both give java.sql.Types.DECIMAL.
            case MYSQL_TYPE_DECIMAL :
                jdbcType = java.sql.Types.DECIMAL;
                break;

            case MYSQL_TYPE_DOUBLE :
                jdbcType = java.sql.Types.DOUBLE;
                break;

            case MYSQL_TYPE_LONGLONG :
                jdbcType = java.sql.Types.BIGINT;
                break;

            case MYSQL_TYPE_NULL :
                jdbcType = java.sql.Types.NULL;
                break;

            case MYSQL_TYPE_NEWDECIMAL :
                jdbcType = java.sql.Types.DECIMAL;
                break;

            case MYSQL_TYPE_BIT :
                jdbcType = java.sql.Types.BIT;
                break;

            // VAR_STRING and any code not listed above give VARCHAR.
            case MYSQL_TYPE_VAR_STRING :
            default :
                jdbcType = java.sql.Types.VARCHAR;
                break;
        }
        return jdbcType;
    }

    /**
     * Returns the character set number to announce for the given
     * java.sql.Types value.
     * 
     * @param jdbcType one of java.sql.Types
     * @return CS_BINARY for LONGVARBINARY; CS_UTF8 otherwise
     */
    public static short JDBCTypeToCharset(int jdbcType) {
        // Only LONGVARBINARY gets the binary character set (63). Every other type, numeric and
        // temporal types included, is announced as 33.
        switch (jdbcType) {
            case java.sql.Types.LONGVARBINARY :
                return CS_BINARY;
            default :
                return CS_UTF8;
        }
    }

    /**
     * Builds the flags word for one result column by OR-ing bits. NOT_NULL is set only when the
     * driver reports columnNoNulls, so columnNullableUnknown leaves it clear. AUTO_INCREMENT is
     * set when reported. UNSIGNED is set for numeric types the driver calls unsigned, and BINARY
     * plus BLOB are set for LONGVARBINARY. A non-nullable, auto-increment, unsigned INTEGER gives
     * 1 | 512 | 32 = 545. columnIndex is 1-based as in ResultSetMetaData, and any SQLException
     * from the metadata propagates.
     */
    public static short getMySQLFlagsForColumn(ResultSetMetaData metaData,
            int columnIndex) throws SQLException {
        short retval = 0;
        int jdbcType = metaData.getColumnType(columnIndex);

        if (metaData.isNullable(columnIndex) == ResultSetMetaData.columnNoNulls)
            retval |= NOT_NULL_FLAG;
        if (metaData.isAutoIncrement(columnIndex))
            retval |= AUTO_INCREMENT_FLAG;

        // isSigned is consulted only for these numeric types, so string, date and binary columns
        // never get UNSIGNED.
        if ((jdbcType == java.sql.Types.TINYINT)
                || (jdbcType == java.sql.Types.SMALLINT)
                || (jdbcType == java.sql.Types.INTEGER)
                || (jdbcType == java.sql.Types.FLOAT)
                || (jdbcType == java.sql.Types.REAL)
                || (jdbcType == java.sql.Types.DOUBLE)
                || (jdbcType == java.sql.Types.BIGINT)
                || (jdbcType == java.sql.Types.DECIMAL)
                || (jdbcType == java.sql.Types.NUMERIC)) {
            if (!metaData.isSigned(columnIndex)) {
                retval |= UNSIGNED_FLAG;
            }
        }

        // A LONGVARBINARY column gets 128 | 16 = 144. LONGVARCHAR is also sent as a BLOB type by
        // getMySQLType, but it gets neither flag here.
        if (jdbcType == java.sql.Types.LONGVARBINARY) {
            retval |= BINARY_FLAG | BLOB_FLAG;
        }

        return retval;
    }

    // Field flags in result packets
    private static final int BINARY_FLAG = 128;

    /**
     * Each flag is a distinct single bit (1, 16, 32, 128, 512), so getMySQLFlagsForColumn can
     * combine them with OR without overlap, and all of them fit the short it returns.
     */
    private static final int BLOB_FLAG = 16;

    private static final int AUTO_INCREMENT_FLAG = 512;

    private static final int NOT_NULL_FLAG = 1;

    private static final int UNSIGNED_FLAG = 32;

    // Character set numbers
    private static final short CS_UTF8 = 33; /* utf8_general_ci */

    /**
     * JDBCTypeToCharset returns this only for LONGVARBINARY.
     */
    private static final short CS_BINARY = 63; /* binary */

    // Field types, as signed byte values of the protocol
    private static final byte MYSQL_TYPE_DECIMAL = 0;

    private static final byte MYSQL_TYPE_TINY = 1; // java.lang.Byte

    private static final byte MYSQL_TYPE_SHORT = 2; // java.lang.Short

    private static final byte MYSQL_TYPE_LONG = 3; // java.lang.Integer

    private static final byte MYSQL_TYPE_FLOAT = 4; // java.lang.Float

    private static final byte MYSQL_TYPE_DOUBLE = 5; // java.lang.Double

    private static final byte MYSQL_TYPE_NULL = 6;

    private static final byte MYSQL_TYPE_TIMESTAMP = 7; // java.sql.Timestamp

    private static final byte MYSQL_TYPE_LONGLONG = 8; // java.lang.Long

    /**
     * INT24 is read only by getJDBCType, which treats it as INTEGER; getMySQLType never produces
     * it.
     */
    private static final byte MYSQL_TYPE_INT24 = 9;

    private static final byte MYSQL_TYPE_DATE = 10; // java.sql.Date

    private static final byte MYSQL_TYPE_TIME = 11; // java.sql.Time

    private static final byte MYSQL_TYPE_DATETIME = 12;

    private static final byte MYSQL_TYPE_YEAR = 13;

    private static final byte MYSQL_TYPE_NEWDATE = 14;

    private static final byte MYSQL_TYPE_BIT = 16;

    /**
     * Codes above 127 do not fit a signed byte, so the cast wraps them. 246 is stored as -10, and
     * its eight bits still read 246 when taken as unsigned.
     */
    private static final byte MYSQL_TYPE_NEWDECIMAL = (byte) 246;

    private static final byte MYSQL_TYPE_ENUM = (byte) 247;

    private static final byte MYSQL_TYPE_SET = (byte) 248;

    private static final byte MYSQL_TYPE_TINY_BLOB = (byte) 249;

    private static final byte MYSQL_TYPE_MEDIUM_BLOB = (byte) 250;

    private static final byte MYSQL_TYPE_LONG_BLOB = (byte) 251;

    private static final byte MYSQL_TYPE_BLOB = (byte) 252;

    private static final byte MYSQL_TYPE_VAR_STRING = (byte) 253;

    private static final byte MYSQL_TYPE_STRING = (byte) 254;

    private static final byte MYSQL_TYPE_GEOMETRY = (byte) 255;
}
