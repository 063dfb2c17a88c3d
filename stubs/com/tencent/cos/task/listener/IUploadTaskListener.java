/*
 * Stand-in for the Tencent COS (v4) SDK's upload listener. Member names are those the app
 * overrides: a(request, current, total) for progress, a(request, result) for success and
 * b(request, result) for failure. Calls come on the upload thread.
 */
package com.tencent.cos.task.listener;

import com.tencent.cos.model.COSRequest;
import com.tencent.cos.model.COSResult;

public interface IUploadTaskListener {

    void a(COSRequest request, long currentSize, long totalSize);

    void a(COSRequest request, COSResult result);

    void b(COSRequest request, COSResult result);
}
