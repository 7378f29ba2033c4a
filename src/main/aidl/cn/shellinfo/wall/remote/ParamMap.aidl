package cn.shellinfo.wall.remote;
parcelable ParamMap;
