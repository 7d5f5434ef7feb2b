/*
 * Prepares the people table in each server and in-memory database, then serves /sql, which opens a
 * new connection per request through connect and runs the given SQL. connect is shared by the
 * setup and the servlet: H2 and HSQLDB run in memory inside this JVM, MySQL and PostgreSQL are
 * reached on loopback, and Oracle gets a connection object built by reflection. SQL errors end up
 * in the response body, not in an error status.
 */
package io.selnolor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A servlet application in embedded Tomcat 9 that runs SQL through JDBC drivers: java SqlApp port.
 * /sql?db=h2|hsql|mysql|postgres|oracle&q=SQL runs q on a new connection, as a prepared statement
 * with the values p bound in order when p is given, and prints the first column of the rows. The
 * table people holds ann and bob. No Oracle server runs here: its connection is the driver's own,
 * never logged on, so statements fail once they need the server.
 */
public class SqlApp {
    static Connection connect(String db) throws SQLException, ReflectiveOperationException {
        if (db.equals("oracle")) {
            Constructor<?> connection = Class.forName("oracle.jdbc.driver.T4CConnection").getDeclaredConstructor(
                    String.class, Properties.class, Class.forName("oracle.jdbc.driver.OracleDriverExtension"));
            Constructor<?> extension = Class.forName("oracle.jdbc.driver.T4CDriverExtension").getDeclaredConstructor();
            connection.setAccessible(true);
            extension.setAccessible(true);
            // Built through the driver's non-public constructors with a driver extension instance,
            // so no logon happens here.
            Connection oracle = (Connection) connection.newInstance("jdbc:oracle:thin:@127.0.0.1:1/none",
                    new Properties(), extension.newInstance());
            // Field name and value pairs, read two at a time below and written into the connection
            // before it is returned.
            Object[] fields = {"lifecycle", 1, "versionNumber", (short) 19000, "conversion",
                Class.forName("oracle.jdbc.driver.DBConversion").getConstructor(short.class, short.class, short.class)
                    .newInstance((short) 873, (short) 873, (short) 2000)};
            for (int i = 0; i < fields.length; i += 2) {
                // getDeclaredField finds the fields only on PhysicalConnection, the class that
                // declares them, and setAccessible allows writing them although they are not
                // public.
                Field field = Class.forName("oracle.jdbc.driver.PhysicalConnection").getDeclaredField((String) fields[i]);
                field.setAccessible(true);
                field.set(oracle, fields[i + 1]);
            }
            return oracle;
        }
        // Any db other than h2, hsql, mysql or oracle gets the PostgreSQL URL. DB_CLOSE_DELAY=-1
        // keeps H2's in-memory database alive after its last connection closes, so the table built
        // in main is still there for the servlet.
        String url = db.equals("h2") ? "jdbc:h2:mem:sqli;DB_CLOSE_DELAY=-1"
                : db.equals("hsql") ? "jdbc:hsqldb:mem:sqli"
                : db.equals("mysql") ? "jdbc:mysql://127.0.0.1:3306/sqli?useSSL=false"
                : "jdbc:postgresql://127.0.0.1:5432/sqli";
        // Only names starting with h, the in-memory databases, log in as sa with an empty
        // password; the servers use sqli/sqli.
        boolean embedded = db.startsWith("h");
        return DriverManager.getConnection(url, embedded ? "sa" : "sqli", embedded ? "" : "sqli");
    }

    public static class SqlServlet extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String sql = request.getParameter("q");
            String[] values = request.getParameterValues("p");
            StringBuilder out = new StringBuilder();
            try (Connection connection = connect(request.getParameter("db"))) {
                Statement statement;
                boolean rows;
                if (values == null) {
                    statement = connection.createStatement();
                    rows = statement.execute(sql);
                } else {
                    PreparedStatement prepared = connection.prepareStatement(sql);
                    for (int i = 0; i < values.length; i++) {
                        // JDBC parameter indexes start at 1, so with p=bob&p=zed, bob fills the
                        // first ? and zed the second.
                        prepared.setString(i + 1, values[i]);
                    }
                    statement = prepared;
                    rows = prepared.execute();
                }
                // rows is false for updates and deletes, and the short-circuit then skips
                // result.next(). The body is the first column of each row, space-separated and
                // trimmed, for example "ann bob".
                for (ResultSet result = statement.getResultSet(); rows && result.next(); ) {
                    out.append(result.getString(1)).append(' ');
                }
            } catch (SQLException e) {
                out.append("failed: ").append(e.getMessage());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            response.getWriter().print(out.toString().trim());
        }
    }

    public static void main(String[] args) throws Exception {
        for (String driver : new String[] {"org.h2.Driver", "org.hsqldb.jdbcDriver", "com.mysql.jdbc.Driver",
            "org.postgresql.Driver"}) {
            // Loading each class runs its static initializer, which registers the driver with
            // DriverManager.
            Class.forName(driver);
        }
        for (String db : new String[] {"h2", "hsql", "mysql", "postgres"}) {
            try (Connection connection = connect(db)) {
                Statement statement = connection.createStatement();
                try {
                    // CREATE TABLE fails when the table is left from an earlier start, and that
                    // failure is ignored; the DELETE then makes ann and bob the only rows on every
                    // start.
                    statement.execute("CREATE TABLE people (name VARCHAR(20))");
                } catch (SQLException exists) {
                }
                statement.execute("DELETE FROM people");
                statement.execute("INSERT INTO people VALUES ('ann')");
                statement.execute("INSERT INTO people VALUES ('bob')");
            }
        }
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "sql", new SqlServlet());
        context.addServletMappingDecoded("/sql", "sql");
        tomcat.start();
        System.out.println("ready");
    }
}
