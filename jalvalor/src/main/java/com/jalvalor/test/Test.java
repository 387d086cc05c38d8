package com.jalvalor.test;

import com.jalvalor.zcf.command.executor.SimpleCommandExecutor;
import com.jalvalor.zcf.monitor.ZMonitor;
import com.jalvalor.zcf.server.HttpServer;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class Test
{
    
    private static final String HOST = System.getProperty("http.host", "127.0.0.1");

    /**
     * Held only for getA, setA and toString; it is null until setA is called.
     */
    private String a;
    
    
    
    public String getA() {
        return a;
    }



    public void setA(String a) {
        this.a = a;
    }



    public static void main(String[] args) throws Exception
    {
        startServer();
        testPost();
    }
    
    /**
     * Builds "_0_1_2..._1499" by appending "_" plus each index from 0 to 1499, then prints its
     * length.
     */
    private static String getString(){
        String s = "";
        for (int i = 0; i < 1500; i++)
        {
            s += "_" + i;
        }
        System.out.println(s.length());
        return s;
    }

    private static void testPost() throws IOException{
        HttpClient client = new HttpClient();
        PostMethod method = new PostMethod("http://" + HOST + ":8889/test?a=1");
        method.getParams().setContentCharset("UTF-8");
        getString();
        method.addParameter("summary", "2014年9月17日，");
        method.addParameter("i18n", "cn");
        method.addParameter("c", "2");
        method.addParameter("b", "");
        client.executeMethod(method);
        System.out.println(method.getResponseBodyAsString());
    }
    
    private static void startServer() throws IOException
    {
        SimpleCommandExecutor sc = new SimpleCommandExecutor();
        sc.registerHandler("test", new GroupHandler());
        HttpServer sh = new HttpServer(HOST, 8889, sc);
        sh.start();
        ZMonitor.start();
    }
    
    @Override
    public String toString() {
        return a;
    }
    
}
