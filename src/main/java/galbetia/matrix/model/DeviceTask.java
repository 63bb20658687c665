/*
 * Describes a scheduled device command: a name, a description, a TimeRule saying when it runs and
 * a Command built from a MatrixMessage. Several setters return this so calls can be chained.
 * setDeviceId and getDeviceId need setCommand(MatrixMessage) to have run first, and setTimeZone
 * needs a TimeRule to be set first; otherwise the field they reach is null and they throw
 * NullPointerException.
 */
package galbetia.matrix.model;

import galbetia.matrix.MatrixMessage;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DeviceTask {
    private Long id;
    private String name;
    private String createTime;
    private String modifyTime;
    private TimeRule timeRule;
    private Integer status;
    private String desc;
    private Command command;

    public DeviceTask() {
    }

    public Integer getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }

    public TimeRule getTimeRule() {
        return timeRule;
    }

    public void setTimeRule(TimeRule timeRule) {
        this.timeRule = timeRule;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public DeviceTask(String name) {
        this.name=name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DeviceTask setName(String name) {
        this.name=name;
        return this;
    }

    public DeviceTask setCommand(MatrixMessage message){
        command=new Command();
        command.deviceCmd=new DeviceCmd();
        // The message code is stored as decimal text, and the content as Base64 with no line
        // breaks so it stays on one line.
        command.deviceCmd.code= String.valueOf(message.code);
        command.deviceCmd.binary=Base64.encodeToString(message.getContent(),Base64.NO_WRAP);
        return this;
    }

    public long getDeviceId(){
        // deviceId is a Long, so reading it before setDeviceId unboxes null and throws
        // NullPointerException.
        return command.deviceCmd.deviceId;
    }

    public void setDeviceId(long deviceId){
        command.deviceCmd.deviceId=deviceId;
    }

    public DeviceTask setTimeRule(long time, TimeCycle cycle){
        timeRule=new TimeRule(time,cycle);
        return this;
    }

    public void setTimeZone(TimeZone timeZone){
        // Only the zone ID is stored. The timePoint text is still formatted in the JVM default
        // zone.
        timeRule.timeZone=timeZone.getID();
    }

    public DeviceTask setDesc(String desc){
        this.desc=desc;
        return this;
    }

    private static class Command {
        public final String name = "device-command";
        public DeviceCmd deviceCmd;
    }

    private static class DeviceCmd {
        public Long deviceId;
        public String code;
        public String binary;
    }

    public static class TimeRule {
        private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        private String timePoint;
        private String timeCycle;
        private String timeZone;

        public TimeRule(long time, TimeCycle cycle) {
            // One format for all, so one use at a time.
            synchronized (FORMAT) {
                // Seconds are the finest unit kept. A time of 61500 ms after the epoch becomes the
                // text for second 61, and getTimePoint gives back 61000.
                this.timePoint=FORMAT.format(new Date(time));
            }
            this.timeCycle=cycle.content;
        }

        public long getTimePoint(){
            try {
                synchronized (FORMAT) {
                    return FORMAT.parse(timePoint).getTime();
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }

        public TimeCycle getTimeCycle(){
            // Returns null if the stored cycle text is not one of the names TimeCycle recognises.
            return TimeCycle.parse(timeCycle);
        }
    }
}
