/*
 * Plain holder for one proxy server's name, host, port and country code.
 */
package com.selvitro.browser.wzreg;

public class ServerDescription {
    public String name;
    public String host;
    public String port;
    public String countryCode;
}
