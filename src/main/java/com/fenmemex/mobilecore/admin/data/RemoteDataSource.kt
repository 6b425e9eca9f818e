/*
 * Adapts a positional API, which returns a page of items paired with a total count, to a Paging
 * PositionalDataSource. Initial loads check the requested start against that total and restart at
 * position 0 when it lies past the end. Later range loads pass the returned items straight
 * through.
 */
package com.fenmemex.mobilecore.admin.data

import androidx.paging.PositionalDataSource

internal class RemoteDataSource<T>(
    val api: PositionalApi<T>
) : PositionalDataSource<T>() {

    internal interface PositionalApi<T> {
        /**
         * The second value of the pair is read as the total item count when deciding whether a
         * start position lies past the end.
         */
        fun load(startIndex: Int = 0, fetchSize: Int = 25): Pair<List<T>, Int>
    }

    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<T>) {
        val response = api.load(params.requestedStartPosition, params.requestedLoadSize)
        when {
            // With a total of 10, a requested start of 10 or more takes this branch and the list
            // is reported from position 0.
            params.requestedStartPosition > response.second - 1 -> {
                // Requested position lies past the end; fall back to the first page
                if (response.first.isEmpty() && response.second > 0) {
                    callback.onResult(api.load(0, params.requestedLoadSize).first, 0)
                } else {
                    callback.onResult(response.first, 0)
                }
            }
            else -> {
                callback.onResult(response.first, params.requestedStartPosition)
            }
        }
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<T>) {
        // The total count is dropped here because range loads report only the items.
        callback.onResult(api.load(params.startPosition, params.loadSize).first)
    }
}
