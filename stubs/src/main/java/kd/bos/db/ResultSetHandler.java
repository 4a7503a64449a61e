// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.db;

import java.sql.ResultSet;

/** Reads the result of a query. */
@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
