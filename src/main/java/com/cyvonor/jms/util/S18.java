/*
 * Each call to get builds a new instance and drops the class argument. Every msg overload packs
 * its one to five arguments into an array and passes it to the array form, which is the only one
 * that formats.
 */
package com.cyvonor.jms.util;

import java.text.MessageFormat;

/**
 * Formats messages with MessageFormat; the message id is not used.
 */
public class S18 {

    private S18(Class clazz) {        
    }
    
    public static S18 get(Class clazz) {
        return new S18(clazz);
    }
    
    public String msg(String id, String msg, Object[] args) {
        // MessageFormat pattern rules apply: a single quote escapes text, so a placeholder such as
        // {0} inside quotes stays literal, and a placeholder with no matching argument is left in
        // the output as written.
        return MessageFormat.format(msg, args);
    }
    
    public String msg(String id, String msg) {
        return msg(id, msg, new Object[]{});
    }

    public String msg(String id, String msg, Object arg1) {
        return msg(id, msg, new Object[] {arg1});
    }

    public String msg(String id, String msg, Object arg1, Object arg2) {
        return msg(id, msg, new Object[] {arg1, arg2});
    }

    public String msg(String id, String msg, Object arg1, Object arg2, Object arg3) {
        return msg(id, msg, new Object[] {arg1, arg2, arg3});
    }

    public String msg(String id, String msg, Object arg1, Object arg2, Object arg3, Object arg4) {
        return msg(id, msg, new Object[] {arg1, arg2, arg3, arg4});
    }
    
    public String msg(String id, String msg, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
        return msg(id, msg, new Object[] {arg1, arg2, arg3, arg4, arg5});
    }
}
