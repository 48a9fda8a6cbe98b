package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

/**
 * The result block of an audio reply (see MyAudilBean).
 */
public class AudiloResult implements Serializable {
}
