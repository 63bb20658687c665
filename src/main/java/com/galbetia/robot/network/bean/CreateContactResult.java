package com.galbetia.robot.network.bean;

/**
 * Reply of createContact and updateContact. The screens only wait for it; none of its content is
 * read.
 */
public class CreateContactResult {
}
