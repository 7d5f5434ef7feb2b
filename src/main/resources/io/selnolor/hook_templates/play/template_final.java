// Twirl compiler, after generateFinalTemplate: names the template in the generated source. The
// placeholder that play/template_body put in becomes immunio_template_<SHA-1 of package, name and
// file> (the same length, so Twirl's position matrix stays right), and an object of that name is
// appended after Twirl's footer, holding the io.selnolor.CompiledTemplate (name package.name, the
// source file, the SHA-1 of the source). No hook runs here.
try {
    String __placeholder = "immunio_template_0000000000000000000000000000000000000000";
    if ($_.indexOf(__placeholder) >= 0) {
        String __name = $3 + "." + $4;
        String __object = "immunio_template_" + io.selnolor.CompiledTemplate.computeShaOrNull(
            new java.io.ByteArrayInputStream((__name + "\n" + $1).getBytes("UTF-8")));
        String __sha = io.selnolor.CompiledTemplate.computeShaOrNull(new java.io.ByteArrayInputStream($2));
        $_ = $_.replace(__placeholder, __object) + "\nobject " + __object + " {\n  val template = new io.selnolor.CompiledTemplate(\""
            + __name + "\", \"" + $1.replace("\\", "\\\\").replace("\"", "\\\"") + "\", \"" + __sha + "\")\n}\n";
    }
} catch (Throwable __failure) {
    java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to name the template in {{location}}", __failure);
}
