/*
 * Holds the configuration key names for the port and host settings; the private constructor stops
 * the class from being instantiated.
 */
package cn.ac.quatenor.dcNew;

public class TcpSourceConfigurationConstants {
    public static final String CONFIG_PORT = "port";
    public static final String CONFIG_HOST = "host";

    private TcpSourceConfigurationConstants() {
    }
}
