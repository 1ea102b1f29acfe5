// Stand-in for the PolarDB JDBC driver's statement class: every statement that the stand-in
// Driver's connections create is one.
package com.aliyun.polardb2.jdbc;

import java.sql.Statement;

public interface PgStatement extends Statement {
}
