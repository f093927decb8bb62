package com.pelriro;

/**
 * You should replace these values with your own. See the README for details
 * on what to fill in.
 */
public class Constants {

	//Definición de las constentes que utilizaremos a la hora de acceder a l bucket de amazon
    public static final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";

    /**
     * Region of your Cognito identity pool ID.
     */
    public static final String COGNITO_POOL_REGION = "us-east-1";

    /**
     * Note, you must first create a bucket using the S3 console before running
     * the sample (https://console.aws.amazon.com/s3/). After creating a bucket,
     * put it's name in the field below.
     */
    public static final String BUCKET_NAME = "YOUR_BUCKET_NAME";

    /**
     * Bucket region
     */
    public static final String BUCKET_REGION = "eu-west-1";

}
