/*
 * Domain and subdomain names and ids, kept as public static constants; the domain id is a long,
 * while the subdomain id is a string.
 */
package com.galbetia.robot.network;

public class Constant {
    public static final String domainName = "raymond";

    public static final long domainId = 6468;

    public final static String subDomainName = "robot";

    public static final String subDomainId = "6470";



}
