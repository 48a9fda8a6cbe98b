package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * The car type a row of the car picker may carry (see SortModel).
 */
public class CarType implements Serializable {
}
