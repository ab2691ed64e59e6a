// Stand-in of the platform: a logger.
package kd.bos.logging;

public class Log {
}
