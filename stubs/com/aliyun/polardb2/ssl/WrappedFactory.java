// Stand-in for the PolarDB JDBC driver's SSL socket factory base: org.postgresql's WrappedFactory
// does the work, handing every socket on to the protected field factory.
package com.aliyun.polardb2.ssl;

public abstract class WrappedFactory extends org.postgresql.ssl.WrappedFactory {
}
