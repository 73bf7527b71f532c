package com.yunos.ad.cmnspush;

parcelable CMNSMessage;
