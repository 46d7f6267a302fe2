// Stand-in for the platform's result row: columns by alias, or by path when no alias was given.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

	Object get(String column);

	Long getLong(String column);

	String getString(String column);

	BigDecimal getBigDecimal(String column);

	Boolean getBoolean(String column);

	Date getDate(String column);
}
