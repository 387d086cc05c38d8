/*
 * Converts objects to and from MessagePack bytes, each thread using its own MessagePack instance
 * created lazily by a ThreadLocal. Failures are logged and reported as a null result rather than
 * thrown.
 */
package com.jalvalor.zcf.util;

import org.apache.log4j.Logger;
import org.msgpack.MessagePack;

public class MsgPackUtils {

    private static Logger logger = Logger.getLogger(MsgPackUtils.class);

    private static ThreadLocal<MessagePack> msgPackLocal = new ThreadLocal<MessagePack>() {
        @Override
        public MessagePack initialValue() {
            return new MessagePack();
        }
    };

    /**
     * 压缩
     *
     * @param t T
     * @return byte[]
     */
    public static <T> byte[] encode(T t) {
        try {
            // A null return means the write failed and was logged; callers must check for it
            // before use.
            return msgPackLocal.get().write(t);
        } catch (Exception e) {
            LogUtils.error(logger, e, "MsgPackUtils encode error!");
        }
        return null;
    }

    /**
     * 解压
     *
     * @param bytes byte[]
     * @param clazz T
     * @return T
     */
    public static <T> T decode(byte[] bytes, Class<T> clazz) {
        try {
            return msgPackLocal.get().read(bytes, clazz);
        } catch (Exception e) {
            LogUtils.error(logger, e, "MsgPackUtils decode error!");
        }
        return null;
    }
    /**
     * Prints the raw byte length of a sample string, in the platform charset, beside its encoded
     * length for comparison.
     */
    public static void main(String[] args){
        String s = "Command [id=, action=message_chat, source=10.68.231.111:6401, thread=1000001, params={time=1334546027, MESSAGE_XML=<message id=\"04EF801E-3E8D-41A1-9503-D8B4388C3AC3\" to=\"1000001@chat.example\" from=\"1000002@chat.example/client\" type=\"chat\"><body>\u5728\u90a3\u4e0a\u73ed\u5440</body><loc lat=\"10.000000\" lng=\"20.000000\" acc=\"65.000000\" distance=\"2763.091981871878\"/></message>}, notSerializeParams={message_obj=<message id=\"04EF801E-3E8D-41A1-9503-D8B4388C3AC3\" to=\"1000001@chat.example\" from=\"1000002@chat.example/client\" type=\"chat\">";
        System.out.println(s.getBytes().length);
        System.out.println(MsgPackUtils.encode(s).length);
    }
}
