// Layout of every hook template, inserted by {{transformer}} into {{location}}.
// The hook's time counts as agent overhead of the current request ("plugin" timings); with no
// request nothing is timed. The finally block lets the hook's "after" code (a rethrow or a
// return) pass unchanged.
{
    io.selnolor.Timing __selnolor_timing = null;
    if (io.selnolor.Request.getCurrent() != null) {
        __selnolor_timing = io.selnolor.Request.startTiming("plugin", "{{transformer}}");
    }
    try {
        {{hook}}
    } finally {
        if (__selnolor_timing != null) {
            __selnolor_timing.stop();
        }
    }
}
