/*
 * Serializable pair of an int and a String, set together by the constructor and changeable one at
 * a time by the setters; toString renders them as Car{i=1, n='x'}.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

public class Car implements Serializable{
    private int i;
    private String n;
    public Car(int i,String n){
        this.i=i;
        this.n=n;
    }
    public void setI(int i) {
        this.i = i;
    }

    public void setN(String n) {
        this.n = n;
    }

    public int getI() {
        return i;
    }

    public String getN() {
        return n;
    }

    @Override
    public String toString() {
        return "Car{" +
                "i=" + i +
                ", n='" + n + '\'' +
                '}';
    }
}
