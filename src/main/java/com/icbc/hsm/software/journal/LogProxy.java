/*
 * Sends log messages to whichever logging library is on the classpath, found by reflection so that
 * neither library is needed at compile time. Each level method puts the caller's class, method and
 * line from getOccurPosition in front of the message, then passes it to writeLog. The first time
 * it runs, writeLog creates a logger named after this class, preferring slf4j over log4j, unless
 * setLogObject has already supplied one. Two flags then decide which method signature is called.
 * writeLog swallows its own reflection and logging failures, and it drops messages when no logger
 * is found.
 */
package com.icbc.hsm.software.journal;

public class LogProxy {

    /**
     * This name is used as the logger name, as the lock for lazy setup, and as the class name
     * looked for in stack traces.
     */
    private static final String className = LogProxy.class.getName();
    /**
     * Either created in writeLog or given to setLogObject. While it is null, each writeLog call
     * tries to create it again.
     */
    private static Object logObject;
    /**
     * The two flags pick the overload that writeLog calls: slf4j methods take String, log4j
     * methods take Object. If neither flag is set, messages are dropped.
     */
    private static boolean log4jLoggerFlag = false;
    private static boolean slf4jLoggerFlag = false;

    /**
     * Each level method reads the stack itself, so the position recorded is that of its caller.
     */
    public static void debug(String message){
        writeLog("debug",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,null);
    }

    public static void debug(String message, Throwable throwable) {
        writeLog("debug",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,throwable);
    }

    public static void error(String message) {
        writeLog("error",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,null);
    }

    public static void error(String message, Throwable throwable) {
        writeLog("error",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,throwable);
    }


    /**
     * Finds the first frame that belongs to this class (names compared ignoring case) and reports
     * the frame just after it, which is the code that called the level method. With frames
     * [getStackTrace, LogProxy.info, Caller.run], the match is at index 1, and index 2 gives "at
     * Caller run() line no. N". Returns null when no frame matches, and the log line then starts
     * with "null: ".
     */
    public static String getOccurPosition(StackTraceElement[] stackTraceElements){
        String positionStr = null;
        for (int i = 0; i < stackTraceElements.length; i++) {
            if ( className.equalsIgnoreCase(stackTraceElements[i].getClassName())) {
                positionStr = "at "+stackTraceElements[i+1].getClassName() + " " + stackTraceElements[i+1].getMethodName() + "() line no. " + stackTraceElements[i+1].getLineNumber();
                break;
            }
        }
        return positionStr;
    }
    public static void info(String message) {
        writeLog("info",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,null);
    }

    public static void info(String message, Throwable throwable) {
        writeLog("info",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,throwable);
    }

    /**
     * Once this is set, writeLog skips its own lookup. A log4j Logger, or an object whose class is
     * in org.apache.logging.slf4j, switches the flags. Any other class keeps the previous flags.
     * obj must not be null, because its class is read.
     */
    public static synchronized void setLogObject(Object obj) {
        logObject = obj;
        if(obj.getClass().getName().equalsIgnoreCase("org.apache.log4j.Logger")) {
            log4jLoggerFlag = true;
            slf4jLoggerFlag = false;
        }
        if(obj.getClass().getName().startsWith("org.apache.logging.slf4j")) {
            log4jLoggerFlag = false;
            slf4jLoggerFlag = true;
        }
    }

    public static void warn(String message) {
        writeLog("warn",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,null);
    }

    public static void warn(String message, Throwable throwable) {
        writeLog("warn",getOccurPosition(Thread.currentThread().getStackTrace())+": "+message,throwable);
    }

    public static void writeLog(String methodName, String message, Throwable throwable) {
        /**
         * 首次使用时通过反射构造logger，优先slf4j，其次log4j
         */
        if(logObject == null)
        {
            // Double-checked: only one thread builds the logger. The inner null test stops a
            // thread that waited on the lock from building it again.
            synchronized (className)
            {
                if(logObject == null)
                {
                    try
                    {
                        Class loggerClass = null;
                        Class loggerFactoryClass = null;
                        // Both slf4j types must load. Any failure clears them and the code falls
                        // back to log4j.
                        try
                        {
                            loggerClass = Class.forName("org.slf4j.Logger");
                            loggerFactoryClass = Class.forName("org.slf4j.LoggerFactory");
                        } catch(Exception e)
                        {
                            loggerClass = null;
                            loggerFactoryClass = null;
                        }

                        if(loggerClass != null && loggerFactoryClass != null)
                        {
                            java.lang.reflect.Method meth = loggerFactoryClass.getMethod("getLogger", String.class);
                            logObject = meth.invoke(null, className);
                            slf4jLoggerFlag = true;
                        }
                        else
                        {
                            // If log4j is also absent, forName throws and the outer catch swallows
                            // it. logObject stays null, so the next call tries again.
                            loggerClass = Class.forName("org.apache.log4j.Logger");
                            if(loggerClass != null)
                            {
                                java.lang.reflect.Method meth = loggerClass.getMethod("getLogger", String.class);
                                logObject = meth.invoke(null, className);
                                log4jLoggerFlag = true;
                            }
                        }


                    }catch(Exception e)
                    {
                    }
                }
            }
        }
        /**
         * logger对象构造后，输出日志
         */
        if ("debug".equalsIgnoreCase(methodName)
                || "warn".equalsIgnoreCase(methodName)
                || "info".equalsIgnoreCase(methodName)
                || "error".equalsIgnoreCase(methodName))
        {
            try
            {
                if(throwable == null)
                {
                    if(slf4jLoggerFlag)
                    {
                        // The level name is also the method name. For example, "warn" is looked up
                        // as warn(String) on the logger's runtime class. Names other than the four
                        // levels never get here.
                        java.lang.reflect.Method method = logObject.getClass().getMethod(methodName, new Class[] { String.class });
                        method.invoke(logObject, message);
                    }
                    if(log4jLoggerFlag)
                    {
                        // log4j's level methods take Object, so the lookup uses Object.class.
                        java.lang.reflect.Method method = logObject.getClass().getMethod(methodName, new Class[] { Object.class });
                        method.invoke(logObject, message);
                    }
                } else
                {
                    if(slf4jLoggerFlag)
                    {
                        // With a throwable, the two-argument overloads are used. Any exception
                        // from the lookup or the call is ignored.
                        java.lang.reflect.Method method = logObject.getClass().getMethod(methodName, new Class[] {
                                String.class, Throwable.class });
                        method.invoke(logObject, message,throwable);
                    }
                    if(log4jLoggerFlag)
                    {
                        java.lang.reflect.Method method = logObject.getClass().getMethod(methodName, new Class[] {
                                Object.class, Throwable.class });
                        method.invoke(logObject, message,throwable);
                    }
                }
            }catch(Exception e)
            {

            }
        }
    }
}
