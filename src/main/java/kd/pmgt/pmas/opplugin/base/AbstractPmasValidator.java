package kd.pmgt.pmas.opplugin.base;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 项目立项模块校验器基类：由平台像其他校验器一样执行
 */
public abstract class AbstractPmasValidator extends AbstractValidator {
}
