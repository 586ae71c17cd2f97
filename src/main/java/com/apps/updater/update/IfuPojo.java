/*
 * Plain holder for a package name and a uuid, with no accessors.
 */
package com.apps.updater.update;

public class IfuPojo {

    private String packageName;
    private String uuid;
}
