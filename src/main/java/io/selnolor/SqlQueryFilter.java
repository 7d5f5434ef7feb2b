/*
 * Reports whether a SQL string should be ignored: it starts with "show ", or it contains "select",
 * one or more spaces and "@@session.", in any case. "SHOW TABLES" and "select @@session.x" both
 * match.
 */
package io.selnolor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlQueryFilter
{
	private static Pattern[] ignorePatterns = { Pattern.compile("^show ", Pattern.CASE_INSENSITIVE), Pattern.compile("select +@@session\\.", Pattern.CASE_INSENSITIVE) };

	public static boolean shouldIgnore(String sql)
	{
		for (Pattern p : ignorePatterns)
		{
			Matcher m = p.matcher(sql);
			if (m.find())
				return true;
		}
		return false;
	}
}
