/*
 * Writes monitor statistics to a log4j logger as tab-separated rows, one row for each output call.
 * Every tenth row is preceded by a timestamp line and the title line, so the columns stay readable
 * in a long log.
 */
package com.jalvalor.zcf.monitor.outputer;

import com.jalvalor.zcf.monitor.IMonitor;
import com.jalvalor.zcf.util.IpUtils;
import com.jalvalor.zcf.util.NumberUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LogOutput implements IOutputer {
    private String titles = "";
    private Logger logger;
    /**
     * Number of output calls so far; it sets when the header is repeated.
     */
    private long count;

    public LogOutput(Logger logger, String title) {
        this.titles = title;
        this.logger = logger;
    }

    public void output(List<IMonitor> monitors, Map<String, String> monitorStats) {

        // count starts at 0, so the header is written before the 1st, 11th, 21st and later rows.
        if (count % 10 == 0) { //每10条数据输出一条title
            logger.info(new Date().toLocaleString() + "  --  " + IpUtils.IP_LAN);
            logger.info(titles.toString()); //write title
        }

        StringBuffer stat = new StringBuffer();
        // Columns follow the monitor list order and then each monitor's getStatTitles order, so
        // they line up with the title line only if that was built in the same order.
        for (IMonitor monitor : monitors) {
            for (String title : monitor.getStatTitles()) {
                stat.append(NumberUtils.formatValue(monitorStats.get(title)) + "\t"); //write the data
            }
        }

        // A new formatter is made on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        stat.append(sdf.format(System.currentTimeMillis())); //append time
        logger.info(stat.toString());
        count++;
    }

}
