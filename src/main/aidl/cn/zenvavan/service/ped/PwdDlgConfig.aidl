package cn.zenvavan.service.ped;
parcelable PwdDlgConfig;
