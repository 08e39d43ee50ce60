/*
 * Immutable outcome of one order's offset check in RebateServiceHelper: the order id, its paid or
 * unpaid status, and the control time and type from system parameters.
 * OrderHelper.saveSaleOrderPaystatus pairs these results with bills through orderId. controlType
 * is null when the parameter matches no ControlTypeEnum value.
 */
package kd.occ.ocbase.common.entity;

import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

/**
 * 订单收款核对结果
 */
public class OrderRecCheckResult {

	private final long orderId;

	private final RecCheckStatusEnum recCheckStatus;

	private final ControlTimeEnum controlTime;

	private final ControlTypeEnum controlType;

	public OrderRecCheckResult(long orderId, RecCheckStatusEnum recCheckStatus, ControlTimeEnum controlTime, ControlTypeEnum controlType) {
		this.orderId = orderId;
		this.recCheckStatus = recCheckStatus;
		this.controlTime = controlTime;
		this.controlType = controlType;
	}

	public long getOrderId() {
		return orderId;
	}

	public RecCheckStatusEnum getRecCheckStatus() {
		return recCheckStatus;
	}

	public ControlTimeEnum getControlTime() {
		return controlTime;
	}

	public ControlTypeEnum getControlType() {
		return controlType;
	}
}
