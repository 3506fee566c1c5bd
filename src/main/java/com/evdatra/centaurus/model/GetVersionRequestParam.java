package com.evdatra.centaurus.model;

/**
 * 获取最新版本的请求参数;调用者不设置任何字段,请求JSON为{}
 */
public class GetVersionRequestParam {
}
