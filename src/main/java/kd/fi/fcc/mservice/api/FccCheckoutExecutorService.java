package kd.fi.fcc.mservice.api;

/**
 * 结账任务执行人服务
 */
public interface FccCheckoutExecutorService {
}
