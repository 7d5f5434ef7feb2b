// Twirl compiler, after templateCode: the root template's body (its name is empty; sub-templates
// are defs inside it) is wrapped so that each render makes an io.selnolor.play_support
// RenderingContext, __immunio_ctx, for the vars that play/template_render_var marks, and hands
// the rendered page to its renderDone (template_render_done, markers removed), whose page is the
// template's output. The template it names is completed by play/template_final. No hook runs here.
try {
    if ($1.name().str().length() == 0) {
        $_ = scala.collection.immutable.Nil$.MODULE$.$colon$colon("\n}).toString)) }").$colon$colon($_).$colon$colon(
            "{ val __immunio_ctx = new io.selnolor.play_support.RenderingContext(immunio_template_0000000000000000000000000000000000000000.template)\n"
            + "format.raw(__immunio_ctx.renderDone((_display_ {\n");
    }
} catch (Throwable __failure) {
    java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "Failed to mark the template body in {{location}}", __failure);
}
