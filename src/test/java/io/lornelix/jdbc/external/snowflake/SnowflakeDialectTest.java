/*
 * Builds a sampled, limited COUNT query through the dialect and compares the SQL it writes, checks
 * both forms of SHOW TABLES, then renders three function trees with the dialect's converter and
 * compares each rendering with the expected text.
 */
package io.lornelix.jdbc.external.snowflake;

import static io.lornelix.jdbc.external.ConverterTests.func;
import static io.lornelix.jdbc.external.ConverterTests.render;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Split;
import org.junit.jupiter.api.Test;

class SnowflakeDialectTest {

  @Test
  void writesSnowflakeSql() {
    SnowflakeDialect dialect = new SnowflakeDialect();
    dialect.select().addExpression("COUNT(*)").addFrom(new ExternalTable("DB", "PUBLIC", "SALES"));
    // The sample condition draws a uniform float between 0 and 100 for each row and keeps rows
    // whose draw is at most 10, so about a tenth of the rows pass.
    dialect.where().addSamplingCondition(10);
    dialect.addLimit(5);
    assertEquals("SELECT COUNT(*) FROM \"DB\".\"PUBLIC\".\"SALES\" WHERE UNIFORM(0::FLOAT, 100::FLOAT, RANDOM()) <= 10 LIMIT 5",
        dialect.getSQL());
    assertEquals("SHOW TABLES IN DATABASE DB", new SnowflakeDialect().showTables("DB").getSQL());
    // With a null database the IN DATABASE clause is left out, and the statement lists the tables
    // of the current context.
    assertEquals("SHOW TABLES", new SnowflakeDialect().showTables(null).getSQL());

    AbstractConverter converter = dialect.getConverter(null);
    // IFF needs an ELSE, so a missing one is NULL
    FuncTree iff = func(new If(), func(new Isnull(), new ValStr("x")), new ValNum(1));
    assertEquals("IFF(('x' IS NULL), 1, NULL)", render(converter, iff));
    assertEquals("SPLIT_PART('a,b', ',', 1)", render(converter, func(new Split(), new ValStr("a,b"), new ValStr(","))));
    // Date_sub becomes DATEADD by days with the count negated, and the date string is cast to DATE
    // before the shift.
    assertEquals("DATEADD(day, -(3), CAST ('2020-01-01' AS DATE))",
        render(converter, func(new Date_sub(), new ValStr("2020-01-01"), new ValNum(3))));
  }
}
