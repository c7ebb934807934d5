package com.obmerex.component;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Component日志类
 */
public class ComponentLogger
{
    /**
     * 输出log信息
     * 
     * @param level   log信息级别
     * @param message log信息字符串
     * @param exception 要输出的异常
     */
    public static void log(Level level,String message,Throwable exception)
    {
        // The logger is looked up on every call rather than cached, so a reconfigured log4j
        // hierarchy is picked up by the next message.
        Logger commLogger=Logger.getLogger(ComponentLogger.class);
        if(commLogger!=null)
        {
            commLogger.log(level,message,exception);    
        }
    }
    
    /**
     * 输出log信息
     * 
     * @param level   log信息级别
     * @param message log信息字符串
     */
    public static void log(Level level,String message)
    {
        Logger commLogger=Logger.getLogger(ComponentLogger.class);
        if(commLogger!=null)
        {
            commLogger.log(level,message);    
        }
    }
}
