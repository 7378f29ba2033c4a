package cn.zenvavan.service.bizInvoke;
parcelable RequestResult;
