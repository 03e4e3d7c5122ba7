/*
 * Stand-in for the Oracle product database, which these machines don't have: a JDBC driver that
 * takes jdbc:oracle:thin:@host:port:SID and @//host:port/service URLs whose host is this machine
 * and hands each connection to H2 in its Oracle compatibility mode, one database per SID in the
 * folder that the system property oracle.standin.dir names (default: target/oracle-standin). On
 * first use it creates the tables and views of schema.sql. Like the Oracle driver, it runs UPDATE
 * and COMMIT statements given to Statement.executeQuery. The real driver stays the runtime
 * dependency for real databases.
 */
package stubs.oracle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStandInDriver implements Driver {
    private static final Pattern URL = Pattern.compile("jdbc:oracle:thin:@(?://)?(?:127\\.0\\.0\\.1|localhost):\\d+[:/](\\w+)");

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = URL.matcher(url == null ? "" : url);
        if (!matcher.matches()) {
            return null;
        }
        File database = new File(System.getProperty("oracle.standin.dir", "target/oracle-standin"), matcher.group(1));
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + database.getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE;NON_KEYWORDS=VALUE", "sa", "");
        createSchema(h2);
        return (Connection) wrap(h2, Connection.class);
    }

    /** Runs schema.sql once per database. */
    private static synchronized void createSchema(Connection h2) throws SQLException {
        try (ResultSet tables = h2.getMetaData().getTables(null, null, "ACCOUNT", null)) {
            if (tables.next()) {
                return;
            }
        }
        try (InputStream in = OracleStandInDriver.class.getResourceAsStream("/schema.sql");
                Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter(";")) {
            try (Statement statement = h2.createStatement()) {
                while (scanner.hasNext()) {
                    String sql = scanner.next().replaceAll("(?m)^--.*$", "").trim();
                    if (!sql.isEmpty()) {
                        statement.execute(sql);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException("schema.sql", e);
        }
    }

    /** Connections hand out statements whose executeQuery also runs updates, as Oracle's do. */
    private static Object wrap(final Object target, Class<?> type) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (target instanceof Statement && method.getName().equals("executeQuery") && args != null && args.length == 1
                    && !((String) args[0]).trim().toLowerCase().matches("(?s)(select|with)\\b.*")) {
                Statement statement = (Statement) target;
                statement.execute((String) args[0]);
                return statement.getConnection().createStatement().executeQuery("select 1 from dual where 1 = 0");
            }
            try {
                Object result = method.invoke(target, args);
                return method.getName().equals("createStatement") ? wrap(result, Statement.class) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
