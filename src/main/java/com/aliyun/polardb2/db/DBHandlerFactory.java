/*
 * Maps a DbType to a new handler: PolarDB is the only type handled, and any other value, null
 * included, raises an InternalException with code 1.
 */
package com.aliyun.polardb2.db;

import com.aliyun.polardb2.exception.InternalException;

/**
 * Creates the handler of a database type.
 */
public class DBHandlerFactory {

    private DBHandlerFactory() {
    }

    public static IDBHandler createDBHandler(IDBHandler.DbType dbType) throws InternalException {
        if (dbType == IDBHandler.DbType.PolarDB) {
            return new PolarDBHandler();
        }
        throw new InternalException("No handler for database type " + dbType + ".", 1);
    }
}
