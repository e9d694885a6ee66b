/*
 * Around advice for AspectJ join points: profile() runs the intercepted call, times it with a
 * Spring StopWatch when enabled, and writes one info line per call whether it returns or throws.
 * The boolean flags shape that line and decide whether a "Before" line is logged first. Any
 * throwable is held until logging is done and then rethrown unchanged.
 */
package com.hs.frmwk.aop;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

public class SimpleProfiler {

    protected Log log;
    protected boolean logThrowable = true;
    protected boolean logArguments = true;
    protected boolean logBefore = false;
    protected boolean useStopWatch = true;

    public void setLog(Log log)
    {
        this.log = log;
    }

    public Log getLog()
    {
        return log;
    }

    public void setLogThrowable(boolean logThrowable)
    {
        this.logThrowable = logThrowable;
    }

    public boolean getLogThrowable()
    {
        return logThrowable;
    }

    public void setLogArguments(boolean logArguments)
    {
        this.logArguments = logArguments;
    }

    public boolean getLogArguments()
    {
        return logArguments;
    }

    public void setLogBefore(boolean logBefore)
    {
        this.logBefore = logBefore;
    }

    public boolean getLogBefore()
    {
        return logBefore;
    }

    public void setUseStopWatch(boolean useStopWatch)
    {
        this.useStopWatch = useStopWatch;
    }

    public boolean getUseStopWatch()
    {
        return useStopWatch;
    }

    public Object profile(ProceedingJoinPoint call) throws Throwable
    {
        Object retObject = null;
        // Falls back to a logger for the runtime class when none was injected through setLog.
        if (this.log == null)
        {
            synchronized (this)
            {
                this.log = LogFactory.getLog(getClass());
            }
        }

        StopWatch clock = null;
        Throwable throwable = null;
        if (this.useStopWatch)
            clock = new StopWatch("Profiling for " + call.toShortString());
        try {
            if (logBefore)
            {
                log.info("Before " + call.toShortString());
            }

            if (clock != null)
                clock.start(call.toShortString());
            retObject = call.proceed();
        }
        catch (Throwable th)
        {
            throwable = th;
        } finally {
            if (clock != null)
                clock.stop();

            // The line looks like "12ms, null, <target>, <short signature>, { a, b }"; with
            // logThrowable set, a successful call appends the word null.
            StringBuffer buffer = new StringBuffer(40);
            if (clock != null) {
                buffer.append(clock.getTotalTimeMillis()).append("ms");
                buffer.append(", ");
            }
            if (this.logThrowable) {
                buffer.append(throwable);
                buffer.append(", ");
            }
            buffer.append(call.getTarget().toString());
            buffer.append(", ");
            buffer.append(call.toShortString());
            if (this.logArguments) {
                buffer.append(", { ");
                buffer.append(StringUtils.arrayToDelimitedString(call.getArgs(), ", "));
                buffer.append(" }");
            }

            log.info(buffer.toString());
        }

        // The full stack trace goes to debug level only; the info line carries just the
        // throwable's string form.
        if (throwable != null)
        {
            if (this.log.isDebugEnabled())
            {
                this.log.debug("An Exception occurred: " + throwable, throwable);
            }
            throw throwable;
        }

        return retObject;
    }
}
