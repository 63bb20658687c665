/*
 * Models how often a task repeats. Named cycles (once, hour, day, month, year) are shared
 * instances. A week cycle stores its days as text, such as "week[1,3]". The bit constants mark
 * each weekday, and WEEK_DAYS maps index 0 (Sunday) to 6 (Saturday) to those bits. week() turns a
 * bit mask into that text, and getDays() turns the text back into a mask.
 */
package galbetia.matrix.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TimeCycle {
    public static final TimeCycle ONCE =new TimeCycle("once");
    public static final TimeCycle HOUR =new TimeCycle("hour");
    public static final TimeCycle MONTH =new TimeCycle("month");
    public static final TimeCycle YEAR =new TimeCycle("year");
    public static final TimeCycle DAY =new TimeCycle("day");
    public static final int WEEK_SUNDAY =0x00000001;
    public static final int WEEK_MONDAY =0x00000002;
    public static final int WEEK_TUESDAY =0x00000004;
    public static final int WEEK_WEDNESDAY =0x00000008;
    public static final int WEEK_THURSDAY =0x00000010;
    public static final int WEEK_FRIDAY =0x00000020;
    public static final int WEEK_SATURDAY =0x00000040;

    /**
     * The array position of each bit is the digit written in the week text, so the order here must
     * match Sunday = 0 through Saturday = 6.
     */
    private static final int[] WEEK_DAYS = {
            WEEK_SUNDAY,
            WEEK_MONDAY,
            WEEK_TUESDAY,
            WEEK_WEDNESDAY,
            WEEK_THURSDAY,
            WEEK_FRIDAY,
            WEEK_SATURDAY
    };

    String content;

    private TimeCycle(String content) {
        this.content=content;
    }

    private static final String WEEK_REGEX="^week\\[.*\\]$";

    public boolean isWeek(){
        return content.matches(WEEK_REGEX);
    }

    public int getDays(){
        if (isWeek()){
            int days=0;
            for (int i=0;i<WEEK_DAYS.length;i++){
                // Checks whether digit i appears anywhere in the text: "week[1,3]" gives 0x02|0x08
                // = 0x0A.
                if (content.contains(String.valueOf(i))){
                    days|=WEEK_DAYS[i];
                }
            }
            return days;
        }
        // Named cycles carry no weekdays and give 0.
        return 0;
    }

    public static TimeCycle week(int weekDays){
        List<Integer> days=new ArrayList<>();
        for (int i=0;i<WEEK_DAYS.length;i++){
            if ((weekDays&WEEK_DAYS[i])!=0){
                days.add(i);
            }
        }
        // For mask 0x0A, indices 1 and 3 are collected, Arrays.toString gives "[1, 3]", and
        // removing spaces gives "week[1,3]". A mask with no weekday bits gives "week[]".
        return new TimeCycle("week"+Arrays.toString(days.toArray()).replaceAll("\\s+",""));
    }

    /**
     * The named cycles come back as their shared instances, so == works for them. A week text
     * creates a new instance on each call, so compare those by content. Any other text returns
     * null, and null input throws NullPointerException at matches.
     */
    public static TimeCycle parse(String content){
        if (ONCE.content.equals(content)){
            return ONCE;
        }
        if (HOUR.content.equals(content)){
            return HOUR;
        }
        if (MONTH.content.equals(content)){
            return MONTH;
        }
        if (YEAR.content.equals(content)){
            return YEAR;
        }
        if (DAY.content.equals(content)){
            return DAY;
        }
        if (content.matches(WEEK_REGEX)){
            return new TimeCycle(content);
        }
        return null;
    }

}
