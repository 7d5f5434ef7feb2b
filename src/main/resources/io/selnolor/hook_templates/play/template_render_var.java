// Twirl compiler, after displayVisitedChildren: the display of a Scala expression (its children
// start with the expression's code, where a block's content starts with template text or another
// display) is wrapped so that its output goes through __immunio_ctx.wrapVar with the expression's
// code and its line and column in the template. _display_ has already escaped the value, so the
// marked text is put back raw. No hook runs here.
try {
    Object __first = $1.isEmpty() ? null : $1.head();
    if (__first instanceof scala.collection.Seq && ((scala.collection.Seq) __first).nonEmpty()
            && ((scala.collection.Seq) __first).head() instanceof play.twirl.compiler.Source) {
        scala.collection.Iterator __parts = ((scala.collection.Seq) __first).iterator();
        scala.util.parsing.input.Position __pos = ((play.twirl.compiler.Source) ((scala.collection.Seq) __first).head()).pos();
        StringBuilder __code = new StringBuilder();
        while (__parts.hasNext()) {
            Object __part = __parts.next();
            __code.append(__part instanceof play.twirl.compiler.Source ? ((play.twirl.compiler.Source) __part).code() : "{...}");
        }
        String __literal = __code.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
        $_ = scala.collection.immutable.Nil$.MODULE$.$colon$colon(")))").$colon$colon($_).$colon$colon(
            "format.raw(String.valueOf(__immunio_ctx.wrapVar(\"" + __literal + "\", " + __pos.line() + ", " + __pos.column() + ", ");
    }
} catch (Throwable __failure) {
    java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to mark a template var in {{location}}", __failure);
}
