/*
 * Holds one piece of class data (a class name, an operation type and a JSON payload) and hands the
 * payload on as JSON text.
 */
package galbetia.matrix.app;

import com.google.gson.JsonElement;

class ClassData {
    public static final String FRAME_CLASS = "classData";
    private String className;
    private int opType;
    private JsonElement data;

    public String getClassName() {
        return className;
    }

    public int getOpType() {
        return opType;
    }

    /**
     * Gson's JsonElement.toString gives the payload's compact JSON text.
     */
    public String getData() {
        return data.toString();
    }

    @Override
    public String toString() {
        return "ClassData{" +
                "className='" + className + '\'' +
                ", opType=" + opType +
                ", data=" + data +
                '}';
    }
}
