package com.brilefen.lafrpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用Exported标注一个方法或者类，就可以把它们在Rpc中暴露出来。
 * 暴露出来之后，才能够通过Rpc来访问它们。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Exported {

}
