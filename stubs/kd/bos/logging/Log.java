/*
 * Stand-in of the host platform (kd.bos): a logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void error(String format, Object... args);
}
