/*
 * Checks the SQL the Redshift dialect writes: a SELECT with a quoted three-part table name, a
 * sampling condition and a limit, then function trees built with ConverterTests.func and rendered
 * through the dialect's converter with ConverterTests.render.
 */
package io.lornelix.jdbc.external.redshift;

import static io.lornelix.jdbc.external.ConverterTests.func;
import static io.lornelix.jdbc.external.ConverterTests.render;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lornelix.jdbc.external.AbstractConverter;
import io.lornelix.jdbc.external.ExternalTable;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.ValNum;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Split;
import org.junit.jupiter.api.Test;

class RedshiftDialectTest {

  @Test
  void writesRedshiftSql() {
    RedshiftDialect dialect = new RedshiftDialect();
    dialect.select().addExpression("COUNT(*)").addFrom(new ExternalTable("dev", "public", "sales"));
    // A sampling value of 10 becomes RANDOM() * 100 <= 10.
    dialect.where().addSamplingCondition(10);
    dialect.addLimit(5);
    assertEquals("SELECT COUNT(*) FROM \"dev\".\"public\".\"sales\" WHERE RANDOM() * 100 <= 10 LIMIT 5", dialect.getSQL());

    // The converter is requested with a null argument.
    AbstractConverter converter = dialect.getConverter(null);
    // The single quote inside the literal is doubled, and IF is rendered as a CASE expression with
    // each part in parentheses.
    FuncTree isNull = func(new Isnull(), new ValStr("it's"));
    assertEquals("CASE WHEN (('it''s' IS NULL)) THEN (1) ELSE (0) END",
        render(converter, func(new If(), isNull, new ValNum(1), new ValNum(0))));
    // the engine's part 1 (from 0) is SPLIT_PART's part 2
    assertEquals("SPLIT_PART('a,b', ',', 2)", render(converter, func(new Split(), new ValStr("a,b"), new ValStr(","), new ValNum(1))));
    // DATE_ADD becomes DATEADD on days, with the string cast to DATE.
    assertEquals("DATEADD(day, 3, CAST ('2020-01-01' AS DATE))",
        render(converter, func(new Date_add(), new ValStr("2020-01-01"), new ValNum(3))));
    // COVAR_POP has no rendering in this dialect and throws UnsupportedOperationException.
    assertThrows(UnsupportedOperationException.class,
        () -> render(converter, func(new Covar_pop(), new ValNum(1), new ValNum(2))));
  }
}
