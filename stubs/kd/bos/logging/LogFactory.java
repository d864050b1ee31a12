/*
 * Stand-in of the host platform (kd.bos): loggers over java.util.logging; "{}" placeholders take the arguments in order,
 * and a last Throwable argument is logged with its stack.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void error(String format, Object... args) {
                StringBuilder text = new StringBuilder(format);
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                Object last = args.length == 0 ? null : args[args.length - 1];
                logger.log(Level.SEVERE, text.toString(), last instanceof Throwable ? (Throwable) last : null);
            }
        };
    }
}
