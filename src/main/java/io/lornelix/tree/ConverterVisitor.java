/*
 * Double-dispatch target for expression trees: each node calls visitor.visit(this), and Java picks
 * the overload from the node's static class at compile time. Default overloads for specific node
 * kinds forward, through a cast, to a broader kind's overload, so a subclass can override one
 * broad method such as visit(FuncTree) or visit(OpBool) to handle a whole family and override a
 * specific one to single out a node. Every default path ends in a method that returns true, and
 * getResult is the only abstract member.
 */
package io.lornelix.tree;

import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Acos;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Asin;
import io.lornelix.tree.func.Atan;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Cos;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_database;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Current_user;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Host;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.In;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Length;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Ln;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Lpad;
import io.lornelix.tree.func.Minus;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Not;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Power;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.Rpad;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Sin;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Sqrt;
import io.lornelix.tree.func.Stddev_pop;
import io.lornelix.tree.func.Stddev_samp;
import io.lornelix.tree.func.Substring;
import io.lornelix.tree.func.Tan;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Var_pop;
import io.lornelix.tree.func.Var_samp;
import io.lornelix.tree.func.Variance;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

public abstract class ConverterVisitor {

	/**
	 * Subclasses must supply the text produced by the traversal; nothing in this class builds it.
	 */
	public abstract String getResult ();

	/**
	 * Base-kind overloads end the forwarding chains; each does nothing and returns true.
	 */
	public boolean visit (OpTree tree) {return true;}

	public boolean visit (Exists tree) {return true;}

	public boolean visit (OpBool tree) {return true;}

	public boolean visit (Between t) {return true;}

	/**
	 * Abs returns true directly instead of going through visit(FuncTree), so overriding
	 * visit(FuncTree) alone does not cover Abs; Hex below behaves the same way.
	 */
	public boolean visit (Abs t) {return true;}

	public boolean visit (Arith tree) {return true;}

	public boolean visit (AggregateOp t) {return true;}

	public boolean visit (RefTree tree) {return true;}

	public boolean visit (RefAgg tree) {return true;}

	public boolean visit (FuncTree tree) { return true;}

	public boolean visit (Hex tree) {return true;}

	/**
	 * Catch-all for a call whose argument has no more specific overload; since binding uses the
	 * static type, a node held in a Tree variable lands here rather than on its own overload.
	 */
	public boolean visit (Tree tree) { return true;}

	public boolean visit (ValStr tree) {return true;}

	public boolean visit (ValNum tree) {return true;}

	public boolean visit (ValInstant t) {return true;}

	public boolean visit (ValBoolean tree) {return true;}

	public boolean visit (ValNull tree) {return true;}

	/**
	 * The cast is what selects visit(FuncTree); without it the call would bind to this same
	 * overload and recurse until StackOverflowError. Every forwarding overload below relies on the
	 * same cast.
	 */
	public boolean visit (Substring t) {return visit((FuncTree)t);}

	public boolean visit (Quarter t) {return visit((FuncTree)t);}

	public boolean visit (Minute t) {return visit((FuncTree)t);}

	public boolean visit (Second t) {return visit((FuncTree)t);}

	public boolean visit (Instr t) {return visit((FuncTree)t);}

	public boolean visit (Unhex t) {return visit((FuncTree)t);}

	public boolean visit (Char_length t) {return visit((FuncTree)t);}

	public boolean visit (Length t) {return visit((FuncTree)t);}

	public boolean visit (Lpad t) {return visit((FuncTree)t);}

	public boolean visit (Rpad t) {return visit((FuncTree)t);}

	public boolean visit (From_unixtime t) {return visit((FuncTree)t);}

	public boolean visit (Host t) {return visit((FuncTree)t);}

	public boolean visit (If t) {return visit((FuncTree)t);}

	public boolean visit (Not t) {return visit((FuncTree)t);}

	public boolean visit (Month t) {return visit((FuncTree)t);}

	public boolean visit (Year t) {return visit((FuncTree)t);}

	public boolean visit (Day t) {return visit((FuncTree)t);}

	public boolean visit (Dayofmonth t) {return visit((FuncTree)t);}

	public boolean visit (Rand t) {return visit((FuncTree)t);}

	public boolean visit (Random t) {return visit((FuncTree)t);}

	public boolean visit (Ln t) {return visit((FuncTree)t);}

	public boolean visit (Sign t) {return visit((FuncTree)t);}

	public boolean visit (Current_user t) {return visit((FuncTree)t);}

	public boolean visit (Current_database t) {return visit((FuncTree) t);}

	public boolean visit (Add_months t) {return visit((FuncTree)t);}

	public boolean visit (Date_trunc t) {return visit((FuncTree) t);}

	public boolean visit (Current_date t) {return visit((FuncTree) t);}

	public boolean visit (Current_timestamp t) {return visit((FuncTree) t);}

	public boolean visit (Date_add t) {return visit((FuncTree) t);}

	public boolean visit (Date_sub t) {return visit((FuncTree) t);}

	public boolean visit (Date_format t) {return visit((FuncTree) t);}

	/**
	 * Hook for translating a date format string; the default returns it unchanged, and overriding
	 * it also changes the Tree variant below.
	 */
	public String formatDate (String format) {return format;}

	/**
	 * Evaluates the format node with a null line, so it only suits nodes whose value does not
	 * depend on a row, such as literals, and then passes the text to formatDate(String).
	 */
	protected String formatDate (Tree format) {return formatDate(format.evalStr(null).toString());}

	public boolean visit (Dayofweek t) {return visit((FuncTree)t);}

	public boolean visit (Dayofyear t) {return visit((FuncTree)t);}

	public boolean visit (Datediff t) {return visit((FuncTree)t);}

	public boolean visit (Last_day t) {return visit((FuncTree)t);}

	public boolean visit (Months_between t) {return visit((FuncTree)t);}

	/**
	 * Ceiling forwards to visit(Ceil), which forwards to visit(FuncTree), so overriding
	 * visit(Ceil) also handles Ceiling.
	 */
	public boolean visit (Ceiling t) {return visit((Ceil)t);}

	public boolean visit (Ceil t) {return visit((FuncTree)t);}

	public boolean visit (Like t) {return visit((FuncTree)t);}

	public boolean visit (Next_day t) {return visit((FuncTree)t);}

	public boolean visit (Weekofyear t) {return visit((FuncTree)t);}

	public boolean visit (Hour t) {return visit((FuncTree)t);}

	/**
	 * Isnull and Is_null, and likewise Isnotnull and Is_not_null, have separate overloads, so a
	 * visitor can tell the spellings apart or override visit(FuncTree) to treat them alike.
	 */
	public boolean visit (Isnull t) {return visit((FuncTree)t);}

	public boolean visit (Isnotnull t) {return visit((FuncTree)t);}

	public boolean visit (Is_null t) {return visit((FuncTree)t);}

	public boolean visit (Is_not_null t) {return visit((FuncTree)t);}

	public boolean visit (Locate t) {return visit((FuncTree)t);}

	public boolean visit (Minus t) {return visit((FuncTree)t);}

	public boolean visit (Nvl t) {return visit((FuncTree)t);}

	public boolean visit (Coalesce t) {return visit((FuncTree)t);}

	public boolean visit (Pmod t) {return visit((FuncTree)t);}

	/**
	 * Unlike Ceiling, Power does not chain through Pow; both go straight to visit(FuncTree), so an
	 * override of visit(Pow) leaves Power untouched.
	 */
	public boolean visit (Pow t) {return visit((FuncTree)t);}

	public boolean visit (Power t) {return visit((FuncTree)t);}

	public boolean visit (Regexp_extract t) {return visit((FuncTree)t);}

	public boolean visit (Regexp_replace t) {return visit((FuncTree)t);}

	public boolean visit (Split t) {return visit((FuncTree)t);}

	public boolean visit (Concat t) {return visit((FuncTree)t);}

	public boolean visit (Concat_ws t) {return visit((FuncTree)t);}

	/**
	 * Comparison and logical nodes forward to visit(OpBool); BoolInf has no overload of its own,
	 * so its visit(this) binds at compile time to the most specific overload accepting it.
	 */
	public boolean visit (BoolAnd o) {return visit((OpBool) o);}

	/**
	 * BoolAnds returns true directly, so an override of visit(OpBool) does not see it.
	 */
	public boolean visit (BoolAnds o) {return true;}

	public boolean visit (BoolOr o) {return visit((OpBool) o);}

	public boolean visit (BoolDiff o) {return visit((OpBool) o);}

	public boolean visit (BoolEqual o) {return visit((OpBool) o);}

	public boolean visit (BoolInfEqual o) {return visit((OpBool) o);}

	public boolean visit (BoolSup o) {return visit((OpBool) o);}

	public boolean visit (BoolSupEqual o) {return visit((OpBool) o);}

	/**
	 * ArithDiv forwards to visit(Arith), so one Arith override covers division unless
	 * visit(ArithDiv) is overridden too.
	 */
	public boolean visit (ArithDiv o) {return visit((Arith) o);}

	/**
	 * OpCast joins the OpTree family through its cast.
	 */
	public boolean visit (OpCast tree) { return visit((OpTree)tree);}

	public boolean visit (Cos t) {return visit((FuncTree)t);}

	public boolean visit (Sin t) {return visit((FuncTree)t);}

	public boolean visit (Tan t) {return visit((FuncTree)t);}

	public boolean visit (Acos t) {return visit((FuncTree)t);}

	public boolean visit (Asin t) {return visit((FuncTree)t);}

	public boolean visit (Atan t) {return visit((FuncTree)t);}

	public boolean visit (Sqrt t) {return visit((FuncTree)t);}

	public boolean visit (Unix_timestamp tree) {return visit((FuncTree)tree);}

	public boolean visit (Round tree) {return visit((FuncTree)tree);}

	public boolean visit (In tree) {return visit((FuncTree)tree);}

	public boolean visit (Floor tree) {return visit((FuncTree)tree);}

	public boolean visit (Log10 tree) {return visit((FuncTree)tree);}

	public boolean visit (Log t) {return visit((FuncTree)t);}

	public boolean visit (To_date tree) {return visit((FuncTree)tree);}

	public boolean visit (Trunc tree) {return visit((FuncTree)tree);}

	/**
	 * Window functions from the delegation package share the FuncTree default.
	 */
	public boolean visit (WindowFunctionTree tree) {return visit((FuncTree)tree);}

	public boolean visit (Percentile tree) {return visit((FuncTree)tree);}

	public boolean visit (Percentile_approx tree) {return visit((FuncTree)tree);}

	public boolean visit (Var_pop tree) {return visit((FuncTree)tree);}

	public boolean visit (Var_samp tree) {return visit((FuncTree)tree);}

	/**
	 * Variance chains through visit(Var_pop), so a Var_pop override also handles Variance, while
	 * Var_samp keeps its own path.
	 */
	public boolean visit (Variance tree) {return visit((Var_pop)tree);}

	public boolean visit (Stddev_pop tree) {return visit((FuncTree)tree);}

	public boolean visit (Stddev_samp tree) {return visit((FuncTree)tree);}

	public boolean visit (Covar_pop tree) {return visit((FuncTree)tree);}

	public boolean visit (Corr tree) {return visit((FuncTree)tree);}

	public boolean visit (Covar_samp tree) {return visit((FuncTree)tree);}

}
