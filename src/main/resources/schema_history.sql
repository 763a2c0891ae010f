CREATE TABLE IF NOT EXISTS schema_history (
    model          VARCHAR(200)  NOT NULL,
    version        VARCHAR(50)   NOT NULL,
    major_version  INT           NOT NULL,
    minor_version  INT           NOT NULL,
    patch_version  INT           NOT NULL,
    type           VARCHAR(20),
    script_path    VARCHAR(1000),
    description    VARCHAR(500),
    checksum       VARCHAR(64),
    success        INT           NOT NULL,
    code_block_num INT           NOT NULL,
    execution_time BIGINT        NOT NULL,
    created_by     VARCHAR(100),
    update_by      VARCHAR(100),
    update_time    TIMESTAMP     NULL,
    PRIMARY KEY (model, version)
);
